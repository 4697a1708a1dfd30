/*
 * Shared singleton for file work: it checks that a path exists, opens a file for reading and
 * writing (emptying it first if asked), and creates missing directories. Empty paths give false or
 * null instead of throwing.
 */
package com.baidu.shoubaiplugin.utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileHelper  extends BaseCommonHelper{
	
	private static FileHelper instance = new FileHelper();
	
	public static FileHelper sharedPreferences() {
		
		return instance;
	}
	
	public boolean ExistsFilePath(final String filePath) {
		
		if(!CheckStringIsNULL(filePath)) {
			
			File file = new File(filePath);
			return file.exists();
		}
		return false;
	}
	
	public RandomAccessFile OpenFile(final String fullpath, final boolean insert) {

		File file = null;
		if(CheckStringIsNULL(fullpath)) {
			return null;
		}

		try {
			if(ExistsFilePath(fullpath)) {
				file = new File(fullpath);
			}
			else {
				file = new File(fullpath);
			}
			
			// Opening a FileOutputStream in non-append mode cuts the file to zero length, creating
			// it if it is missing. With insert true, the existing bytes stay.
			if(!insert) { 

				// truncate the existing content
				FileOutputStream outStreamTemp = new FileOutputStream(file, insert);  
				outStreamTemp.close();
			}  
			// The "rw" mode creates the file if it is missing and starts at position 0, so a
			// caller that wants to append must seek to the end first.
			return new RandomAccessFile (file, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/*判断目录是否存在，不存在即创建目录
	 */
	public boolean Mkdir(final String path) {
		// Both an empty path and an existing one return false, so false does not always mean
		// mkdirs failed.
		if(!CheckStringIsNULL(path) && !ExistsFilePath(path)) {
			return new File(path).mkdirs();
		}
		return false;
	}
}
