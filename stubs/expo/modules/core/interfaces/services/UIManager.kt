// Stand-in for Expo's UIManager service (expo-modules-core), which the host app provides; only its
// type is used here.
package expo.modules.core.interfaces.services

interface UIManager
