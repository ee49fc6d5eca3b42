package com.mellarel.stubs

import android.app.Instrumentation
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInstrumentation

/**
 * Stands in for the OS's part in the app's own services (AppRunner installs it as Robolectric's Instrumentation
 * shadow): a service of the app's package that the app starts is created and started with Robolectric's service
 * controller; a bindService for it while it runs delivers the binder from its onBind; once it has stopped itself and
 * the app has unbound it, it ends (onDestroy). Other services stay as Robolectric has them.
 */
@Implements(Instrumentation::class)
class AppServices : ShadowInstrumentation() {
    private val running = mutableMapOf<ComponentName, ServiceController<Service>>()
    private val binders = mutableMapOf<ComponentName, IBinder?>()
    private val bound = mutableMapOf<ServiceConnection, ComponentName>()
    private var startId = 0

    /** The app's own service that the intent names, or null. */
    private fun own(intent: Intent): ComponentName? {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: return null
        return if (info.packageName == app.packageName) ComponentName(info.packageName, info.name) else null
    }

    @Suppress("UNCHECKED_CAST")
    private fun create(service: ComponentName) = running.getOrPut(service) {
        Robolectric.buildService(Class.forName(service.className) as Class<Service>, Intent().setComponent(service)).create()
    }

    override fun startService(intent: Intent): ComponentName? {
        own(intent)?.let { create(it).withIntent(intent).startCommand(0, ++startId) }
        return super.startService(intent)
    }

    override fun bindService(intent: Intent, serviceConnection: ServiceConnection, flags: Int): Boolean {
        own(intent)?.takeIf { it in running }?.let { bound[serviceConnection] = it }
        return super.bindService(intent, serviceConnection, flags)
    }

    override fun getServiceConnectionDataWrapper(intent: Intent): ServiceConnectionDataWrapper {
        val service = own(intent)?.takeIf { it in running } ?: return super.getServiceConnectionDataWrapper(intent)
        return ServiceConnectionDataWrapper(service, binders.getOrPut(service) { running[service]!!.get().onBind(intent) })
    }

    override fun unbindService(serviceConnection: ServiceConnection) {
        super.unbindService(serviceConnection)
        val service = bound.remove(serviceConnection) ?: return
        // After the app's current work (its stopSelf follows the unbind), as the OS does.
        Handler(Looper.getMainLooper()).post {
            val controller = running[service]
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf && service !in bound.values) {
                running.remove(service)!!.destroy()
                binders.remove(service)
            }
        }
    }
}
