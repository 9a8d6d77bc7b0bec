/*
 * Keeps an in-memory list of reading sessions that is serialized as a whole into one private app
 * file. Each session's text content and reading blocks go into separate files, named from a prefix
 * plus the session id. The constructor loads the list at once, and a missing or unreadable list
 * file gives an empty list. Saving a session writes its blocks, moves the session to position 0
 * and rewrites the list file. Removing a session deletes its side files before rewriting the list,
 * so the positions callers pass shift after every save or removal.
 */
package com.torriren.app.fastreader.reading.session;

import android.content.Context;

import com.torriren.app.fastreader.reading.blocks.ReadingBlocks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class ReadingSessionManager {

	private static final String SESSIONS_FILE_NAME = "sessions";
	private static final String CONTENT_PREFIX_FILE_NAME = "content-";
	private static final String BLOCKS_PREFIX_FILE_NAME = "blocks-";
	
	private Context mContext;
	private String mInternalDirPath;
	private ArrayList<ReadingSession> mSessions;

	
	public ReadingSessionManager(Context context) {
		mContext = context;
		// Content and blocks file names are built from this absolute path, while the list file is
		// opened by bare name through the Context, which resolves to the same directory.
		mInternalDirPath = mContext.getFilesDir().toString();
		
		loadSessions();
	}
	
	
	public int getNumReadingSessions() {
		return mSessions.size();
	}
	
	
	public String calculateContentFileName(ReadingSession session) {
		return new StringBuilder(mInternalDirPath).append("/")
				.append(CONTENT_PREFIX_FILE_NAME)
				.append(session.mId).toString();
	}
	
	
	public boolean saveContent(ReadingSession session, String content) {
		// A name already stored on the session is reused, so rewriting overwrites the same file;
		// the name is recorded only after the write succeeds.
		String fileName = session.mContentFileName != null ? session.mContentFileName : calculateContentFileName(session);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			fos.write(content.getBytes());
			session.mContentFileName = fileName;
		} catch (Exception e) {
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {}
			}
		}
		
		return true;
	}
	
	
	public String getContent(ReadingSession session) {
		String fileName = session.mContentFileName;
		if (fileName == null)
			return null;
		
		BufferedReader br = null;
		String separator = System.getProperty("line.separator");
		
		try {
			FileReader fr = new FileReader(fileName);
			br = new BufferedReader(fr);
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();
			
			while (line != null) {
				sb.append(line);
				// Every line gets the platform separator, including the last, so the result always
				// ends with one; any read error returns null, as does a session with no file.
				sb.append(separator);
				line = br.readLine();
			}
			
			return sb.toString();
		}
		catch (Exception ex) {
			return null;
		}
		finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {}
			}
		}
	}
	
	
	public boolean deleteContent(ReadingSession session) {
		// Only text and URL sources keep their content in a local file
		if (session.mSourceType != ReadingSession.SRCTYPE_FROM_TEXT && session.mSourceType != ReadingSession.SRCTYPE_FROM_URL)
			return false;
		
		String fileName = session.mContentFileName;
		// No recorded file counts as already deleted.
		if (fileName == null)
			return true;
		
		try {
			File file = new File(fileName);
			// The stored name is cleared only when the file is really removed, so a failed delete
			// returns false and keeps the name.
			if (file.delete()) {
				session.mContentFileName = null;
				return true;
			}
		} catch (Exception ex) {}
			
		return false;
	}
	
	
	public ReadingSession getReadingSession(int position, boolean fullLoad) {
		ReadingSession session = null;
		
		int nSessions = mSessions.size();
		// An out-of-range position returns null instead of throwing; with 3 sessions, position 3
		// gives null.
		if (nSessions > 0 && position >= 0 && position < nSessions) {
			session = mSessions.get(position);
			
			if (fullLoad)
				loadReadingBlocks(session);
			
			// The recorded index lets saveReadingSession remove this entry before reinserting it
			// at the front.
			session.mSessionIndex = position;
		}
		
		return session;
	}
	
	
	public boolean saveReadingSession(ReadingSession session) {		
		saveReadingBlocks(session);
		
		// The int cast selects remove by index rather than by object; a session read from position
		// 2 is removed there, and old entries 0 and 1 become 1 and 2.
		if (session.mSessionIndex != null)
			mSessions.remove((int) session.mSessionIndex);
		
		mSessions.add(0, session);
		// The session now stands first, so a later save replaces this entry.
		session.mSessionIndex = 0;
		
		// The result reflects only the list write, since saveReadingBlocks reports nothing.
		return saveSessions();
	}
	
	
	public boolean removeReadingSession(int position) {
		boolean result = false;
		
		if (position >= 0 && position < mSessions.size()) {
			ReadingSession session = mSessions.get(position);
			
			// Side files go first, while the session still holds their names.
			deleteContent(session);
			deleteReadingBlocks(session);
			mSessions.remove(position);
			result = saveSessions();
		}
		
		return result;
	}
	
	
	private void saveReadingBlocks(ReadingSession session) {
		// Blocks are written only once; after a file name is recorded, later saves skip the write.
		if (session.mReadingBlocks != null && session.mReadingBlocksFileName == null) {
			String fileName = new StringBuilder(mInternalDirPath).append("/")
					.append(BLOCKS_PREFIX_FILE_NAME)
					.append(session.mId).toString();
			
			FileOutputStream fos = null;
			ObjectOutputStream os = null;
			try {
				fos = new FileOutputStream(fileName);
				os = new ObjectOutputStream(fos);
				os.writeObject(session.mReadingBlocks);
				session.mReadingBlocksFileName = fileName;
			} catch (Exception e) {} finally {
				try {
					if (fos != null)
						fos.close();
					if (os != null)
						os.close();
				} catch (Exception e) {}
			}
		}
	}
	
	
	private void loadReadingBlocks(ReadingSession session) {
		// With no recorded file, mReadingBlocks is left as it is; an unreadable file sets it to
		// null.
		String fileName = session.mReadingBlocksFileName;
		if (fileName != null) {
			FileInputStream fis = null;
			ObjectInputStream is = null;
			
			try {
				fis = new FileInputStream(fileName);
				is = new ObjectInputStream(fis);
				session.mReadingBlocks = (ReadingBlocks) is.readObject();
			} catch (Exception e) {
				session.mReadingBlocks = null;
			} finally {
				try {
					if (is != null)
						is.close();
					if (fis != null)
						fis.close();
				} catch (Exception e) {}
			}
		}
	}
	
	
	public void deleteReadingBlocks(ReadingSession session) {
		String fileName = session.mReadingBlocksFileName;
		if (fileName != null) {
			try {
				File file = new File(fileName);
				if (file.delete())
					session.mReadingBlocksFileName = null;
			} catch (Exception ex) {}
		}
	}
	
	
	public void loadSessions() {
		ObjectInputStream is = null;
		FileInputStream fis = null;
		
		try {
			fis = mContext.openFileInput(SESSIONS_FILE_NAME);
			is = new ObjectInputStream(fis);
			// Any failure, including a first run with no file, starts an empty list that the next
			// saveSessions writes over the old file.
			mSessions = (ArrayList<ReadingSession>) is.readObject();
		} catch (Exception e) {
			mSessions = new ArrayList<ReadingSession>();
		} finally {
			try {
				if (is != null)
					is.close();
				if (fis != null)
					fis.close();
			} catch (Exception e) {}
		}
	}
	
	
	public boolean saveSessions() {
		FileOutputStream fos = null;
		ObjectOutputStream os = null;
		try {
			// MODE_PRIVATE replaces the file, so the whole list is rewritten on every call.
			fos = mContext.openFileOutput(SESSIONS_FILE_NAME, Context.MODE_PRIVATE);
			os = new ObjectOutputStream(fos);
			os.writeObject(mSessions);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (fos != null)
					fos.close();
				if (os != null)
					os.close();
			} catch (Exception e) {}
		}
		return true;
	}
	
}
