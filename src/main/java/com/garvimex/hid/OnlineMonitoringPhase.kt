package com.garvimex.hid

/** Where online monitoring stands, as the Online screen and the navigation show it. */
enum class OnlineMonitoringPhase {
    Idle,
    Active,
    PausedOpenSession,
    StoppedSaved,
    StoppedWithBuffer,
}
