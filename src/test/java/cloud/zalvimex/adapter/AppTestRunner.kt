package cloud.zalvimex.adapter

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Robolectric, with the manifest's content providers installed before Application.onCreate as
 * Android does, so WorkManager and ML Kit start from their providers as on a phone. Robolectric
 * starts the app again for each test in one process, so ML Kit's process-wide context, which its
 * provider may set only once, is cleared first.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        val mlKit = sandbox.robolectricClassLoader.loadClass("com.google.mlkit.common.sdkinternal.MlKitContext")
        mlKit.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == mlKit }.forEach {
            it.isAccessible = true
            it.set(null, null)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
