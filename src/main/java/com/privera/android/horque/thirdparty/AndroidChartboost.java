package com.privera.android.horque.thirdparty;

import com.privera.android.horque.HorqueSDKStub;

/**
 * Chartboost SDK. This is a rudimentary SDK stub. This SDK stub does not implement any of the
 * Chartboost integration.
 */
public class AndroidChartboost extends HorqueSDKStub {}
