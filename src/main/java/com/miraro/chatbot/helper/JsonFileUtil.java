package com.miraro.chatbot.helper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helpers for turning maps into JSON text and reading files as strings.
 */
public class JsonFileUtil {

	public static String toJsonString(Map<String, Object> map) {
		return new JSONObject(map).toString();
	}
	
	/**
	 * Lines are joined with no separator, and the platform default charset is used; on IOException
	 * null is returned. The file is closed in every case.
	 */
	public static String readFileToString(String path){
		String line = null;
		StringBuilder builder = new StringBuilder();
		FileInputStream fileInputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			fileInputStream = new FileInputStream(path);
			inputStreamReader = new InputStreamReader(fileInputStream);
			bufferedReader = new BufferedReader(inputStreamReader);
			while((line = bufferedReader.readLine()) != null){
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}
}
