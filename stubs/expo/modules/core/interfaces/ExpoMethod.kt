// Stand-in for Expo's ExpoMethod (expo-modules-core), which the host app provides: marks a module
// method that JavaScript can call; kept at run time so the host can find it.
package expo.modules.core.interfaces

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ExpoMethod
