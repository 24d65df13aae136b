// Stand-in for Expo's Promise (expo-modules-core), which the host app provides: settles the
// JavaScript promise of a method call.
package expo.modules.core

interface Promise {
    fun resolve(value: Any?)
}
