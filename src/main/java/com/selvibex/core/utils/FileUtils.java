package com.selvibex.core.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Remembers which polls the user has voted on, one poll id a line in a private file.
 */
public class FileUtils {
	private static final String TAG = "FileUtils";
	private static final String VOTED_POLLS_FILE = "voted_polls";

	public static boolean isPollVoted(Context context, int pollId) {
		return readVotedPolls(context).contains(String.valueOf(pollId));
	}

	public static void savePollVote(Context context, int pollId) {
		try {
			Writer writer = new OutputStreamWriter(context.openFileOutput(VOTED_POLLS_FILE, Context.MODE_APPEND));
			writer.write(pollId + "\n");
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "Can't save poll vote", e);
		}
	}

	public static void resetPollVotes(Context context) {
		context.deleteFile(VOTED_POLLS_FILE);
	}

	/**
	 * A missing file means no votes yet, and gives an empty list.
	 */
	private static List<String> readVotedPolls(Context context) {
		List<String> pollIds = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(VOTED_POLLS_FILE)));
			for (String line = null; (line = reader.readLine()) != null;) {
				pollIds.add(line);
			}
			reader.close();
		} catch (IOException e) {
		}
		return pollIds;
	}
}
