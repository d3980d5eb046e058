/*
 * Declares AndroidFyber as an empty subclass that inherits all behaviour from AndroidFyberImpl
 * unchanged.
 */
package com.privera.android.horque.thirdparty;

public class AndroidFyber extends AndroidFyberImpl
{
}
