/*
 * Suspending wrapper that pops the back stack once and discards the Boolean that popBackStack
 * returns.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.navigation.NavHostController

internal suspend fun popBackStackSuspend(nav: NavHostController) {
    nav.popBackStack()
}
