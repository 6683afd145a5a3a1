// Stand-in for the profile installer's startup initializer, which schedules the profile work.
package androidx.profileinstaller

class ProfileInstallerInitializer
