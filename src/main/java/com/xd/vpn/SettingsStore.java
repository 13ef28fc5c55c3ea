package com.xd.vpn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import openvpn.security.traffic.Secrets;

/**
 * The app's stored settings, its secrets and the server's translations (lang_content).
 */
public class SettingsStore {
    public final SharedPreferences prefs;
    public final SharedPreferences.Editor editor;
    public final Secrets secrets = new Secrets();

    private final MainActivity activity;
    private final Map<String, String> texts = new HashMap<>();

    public SettingsStore(MainActivity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Keeps the server's lang_content: translation key to text.
     */
    public void loadLanguage(JSONObject langContent) {
        texts.clear();
        Iterator<String> keys = langContent.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            texts.put(key, langContent.optString(key, key));
        }
    }

    /**
     * The text for a key, or the key itself when there is none.
     */
    public String translate(String key) {
        String text = texts.get(key);
        return text == null ? key : text;
    }

    /**
     * Translates every TextView (buttons too) under root. Each view keeps its first text as its
     * key in its tag, so a later call in another language still finds the key.
     */
    public void applyLanguage(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyLanguage((ViewGroup) child);
            } else if (child instanceof TextView) {
                TextView textView = (TextView) child;
                if (textView.getTag() == null) {
                    textView.setTag(textView.getText().toString());
                }
                textView.setText(translate((String) textView.getTag()));
            }
        }
    }

    /**
     * Lists lang_list by name; the chosen symbol is stored as "lang" and the screen is created
     * again, so that its next request asks for that language.
     */
    public void showLanguageDialog() {
        JSONArray list;
        try {
            list = new JSONArray(prefs.getString("lang_list", "[]"));
        } catch (JSONException e) {
            return;
        }
        String[] names = new String[list.length()];
        for (int i = 0; i < list.length(); i++) {
            names[i] = list.optJSONObject(i).optString("name");
        }
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> {
                    editor.putString("lang", list.optJSONObject(which).optString("symbol", "en")).apply();
                    dialog.dismiss();
                    activity.recreate();
                })
                .show();
    }
}
