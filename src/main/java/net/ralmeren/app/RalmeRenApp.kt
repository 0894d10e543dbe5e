package net.ralmeren.app

import android.app.Application

class RalmeRenApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 크래시 로그는 가장 먼저 설치
        ErrorReporter.install(this)
        // Attached once per process, after the error reporter is installed.
        RoomController.attach(this)
    }
}
