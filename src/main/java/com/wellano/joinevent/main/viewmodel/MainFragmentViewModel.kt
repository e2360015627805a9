/*
 * Declares an empty ViewModel that holds no state and defines no methods.
 */
package com.wellano.joinevent.main.viewmodel

import androidx.lifecycle.ViewModel

class MainFragmentViewModel : ViewModel()
