// Stand-in for Expo's Permissions interface (expo-modules-core), which the host app provides; only
// its type is used here.
package expo.modules.interfaces.permissions

interface Permissions
