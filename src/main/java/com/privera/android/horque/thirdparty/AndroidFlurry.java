package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueSDKStub;

/**
 * Flurry SDK. This is a rudimentary SDK stub. This SDK stub does not implement any of the
 * Flurry integration.
 */
public class AndroidFlurry extends HorqueSDKStub {}
