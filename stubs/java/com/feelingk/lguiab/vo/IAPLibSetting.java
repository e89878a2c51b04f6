/*
 * Stand-in for the store's billing library settings (the library is not in this project).
 * The game only declares a field of this type.
 */
package com.feelingk.lguiab.vo;

public class IAPLibSetting {
}
