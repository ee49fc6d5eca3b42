package com.mellarel.stubs

import android.content.pm.PackageManager
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowPackageManager
import java.lang.reflect.Method

/**
 * Stands in for Android's process start: Robolectric's runner, which also installs the content providers of the
 * manifest (Firebase's init provider) before Application.onCreate, as the platform does. Robolectric leaves them
 * out unless asked. The phone has NFC: its system feature is there before Application.onCreate, where the app first
 * asks for the NfcAdapter, which keeps the features it finds then. The OS runs the app's own services (AppServices).
 * The runtime's default uncaught exception handler is there before the Application is made, as the platform's is
 * (Robolectric's: it logs "FATAL EXCEPTION" under the tag AndroidRuntime).
 */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        System.setProperty("robolectric.installDefaultUncaughtExceptionHandler", "true")
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        @Suppress("UNCHECKED_CAST")
        val features = sandbox.bootstrappedClass<Any>(ShadowPackageManager::class.java).getDeclaredField("systemFeatureList")
            .apply { isAccessible = true }.get(null) as MutableMap<String, Boolean>
        features[PackageManager.FEATURE_NFC] = true
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun getExtraShadows(method: FrameworkMethod): Array<Class<*>> = super.getExtraShadows(method) + AppServices::class.java
}
