/*
 * Declares a lifecycle-aware ViewModel subclass that holds no state and defines no members.
 */
package com.cyretro.station.viewmodel

import androidx.lifecycle.ViewModel

class FloatingWindowViewModel : ViewModel()
