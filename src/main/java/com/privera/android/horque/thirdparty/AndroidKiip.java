/*
 * Binds this name to AndroidKiipImpl without adding any behaviour.
 */
package com.privera.android.horque.thirdparty;

public class AndroidKiip extends AndroidKiipImpl
{		
}
