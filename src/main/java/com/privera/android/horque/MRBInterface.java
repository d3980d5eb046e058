package com.privera.android.horque;

import android.os.Bundle;

/**
 * A consumer of engine messages; registered through RegisterForMRBMessages, it is asked in turn
 * and returns true when it handled the message.
 */
public interface MRBInterface
{
	/**
	 * Return false to let the next registered consumer try the message.
	 */
	boolean RespondToMessage(Bundle message);
}
