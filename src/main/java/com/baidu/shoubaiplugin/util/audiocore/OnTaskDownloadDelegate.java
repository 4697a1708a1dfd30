/*
 * Callback contract for download tasks, each identified by idx, plus the integer task-state and
 * error-code constants passed through those callbacks.
 */
package com.baidu.shoubaiplugin.util.audiocore;

public interface  OnTaskDownloadDelegate {
	  /*OC中使用到枚举的地方：）*/
    int   TASK_STATE_INIT = -1;
    int   TASK_STATE_ERROR = 0;
    int   TASK_STATE_DOWNLOADING = 1;
    int   TASK_STATE_COMPLETED = 2;
    /*OC中使用到枚举的地方：）*/
	int TASK_ERROR_NO_ERROR = 0;  //错误状态  no error
	int TASK_ERROR_SUCCESS = 1;   //错误状态  success.......

	 /* 错误码 */
	
     int TASK_ERROR_CREATE_FILE_FAILED = 11;
     int TASK_ERROR_WRITE_FILE_FAILED = 12;
     int TASK_ERROR_NO_PEER = 21;
     int TASK_ERROR_CONNECT_PEER_FAILED = 22;
     int TASK_ERROR_REQUEST_ERROR = 23;
     int TASK_ERROR_GET1KDATA_ERROR = 28;
     int TASK_ERROR_DOWNLOADING_ERROR = 29;//接受数据错误
     int TASK_ERROR_HTTP_SCHEDULE_FAILED = 30;
	
     int TASK_ERROR_NOT_BEGIN = 99;


	    /**
	     * Reports a move between the TASK_STATE values for task idx, along with phycode.
	     */
	    public  void   onTaskIdStatusChanged(int status, int idx, int phycode);//状态改变
	    
	    public  void   onTaskIdProgress(int progress, int idx);
	    
	    public  void   onTaskIdTimeout(int idx);
	    
	    /**
	     * Reports a TASK_ERROR code for task idx, together with a time cost.
	     */
	    public  void   onTaskIdErrorCode( int errorcode, int timecost, int idx);//错误码改变

}
