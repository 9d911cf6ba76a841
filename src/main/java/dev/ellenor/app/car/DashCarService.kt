/*
 * Android Auto entry point: checks which hosts may connect and creates a DashCarSession for each
 * session.
 */
package dev.ellenor.app.car

import android.content.pm.ApplicationInfo

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

import dev.ellenor.app.R

class DashCarService : CarAppService() {
    /**
     * Debuggable builds accept any host. Other builds accept only hosts in the car_hosts_allowlist
     * array resource.
     */
    override fun createHostValidator(): HostValidator =
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        else HostValidator.Builder(applicationContext)
            .addAllowedHosts(R.array.car_hosts_allowlist)
            .build()

    override fun onCreateSession(): Session = DashCarSession()
}
