package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueSDKStub;

/**
 * MoPub SDK. This is a rudimentary SDK stub. This SDK stub does not implement any of the
 * MoPub integration.
 */
public class AndroidMoPub extends HorqueSDKStub {}
