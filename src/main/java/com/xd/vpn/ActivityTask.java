package com.xd.vpn;

/**
 * A task run against the main screen; only runActivityTask, which nothing calls, uses it.
 */
class ActivityTask {

    void execute(MainActivity activity) {
    }
}
