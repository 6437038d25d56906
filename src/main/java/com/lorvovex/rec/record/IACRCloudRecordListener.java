/*
 * Callbacks a recorder uses to deliver audio chunks, errors and its end.
 */
package com.lorvovex.rec.record;

public interface IACRCloudRecordListener {

	void onRecordEnd();
	
	void onRecording(byte[] data);
	
	void onRecordError(String error);
	
}
