/*
 * Treats any session whose version number is below nine as needing an update.
 */
package com.torriren.app.fastreader.reading.session.update;

import com.torriren.app.fastreader.reading.session.ReadingSession;

public class UpdateManager {

	public static boolean needsToBeUpdated(ReadingSession session) {
		return session.mVersionNumber < 9;
	}
}
