/*
 * Base class that reads and writes a single object as JSON in an app-private file using the
 * injected Jackson ObjectMapper; both methods synchronize on the instance.
 */
package com.sytanix.dataservices.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.inject.Inject;

public class MappingDatabase {

	@Inject
	ObjectMapper mapper;

	@Inject
	Context context;

	protected synchronized final <T> T readObject(String filename, Class<T> klass) {
		FileInputStream in;
		try {
			// A missing file returns null without opening anything, and so does any IOException
			// from opening or parsing.
			if (context.getFileStreamPath(filename).exists()) {
				in = context.openFileInput(filename);
				return mapper.readValue(in, klass);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected synchronized final void writeObject(Object s, String filename) {
		try {
			// MODE_PRIVATE truncates an existing file, so each write replaces the whole content;
			// an IOException is only printed.
			FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			mapper.writeValue(out, s);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
