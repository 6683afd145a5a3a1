/*
 * Ties a screen to the HostActivity whose player it works on.
 */
package screen

import player.HostActivity

class Screen(val owner: HostActivity)
