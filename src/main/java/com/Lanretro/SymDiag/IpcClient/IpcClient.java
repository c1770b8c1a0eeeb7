/*
 * Runs the client's main loop and handles incoming IPC packets. Run takes an optional debug-log
 * path, starts an IpcInput on its own thread and sends a Started packet. It then waits on
 * waitForInput until isRunning is cleared, either by a Shutdown packet or by 20 minutes without
 * activity. ReceivedIpcCommand parses each JSON packet, refreshes the activity time, dispatches it
 * (Command to IpcCmds.run, Ack to the IpcAck registered for its session) and wakes the waiting
 * thread. logToFile is static and is used by the other classes too; it writes only when a log path
 * was given.
 */
package com.Lanretro.SymDiag.IpcClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class IpcClient {
	private static Object acksLock = new Object();
	/**
	 * Holds one pending ack per session id; addAck replaces any earlier one for the same session,
	 * and every access is guarded by acksLock.
	 */
	private static Map<Integer, IpcAck> acks = new Hashtable<>();

	public static void updateLastOperationTime() {
		timeInMs.set(System.currentTimeMillis());
	}
	private static AtomicLong timeInMs = new AtomicLong(System.currentTimeMillis());
	/**
	 * The timeout check compares this in milliseconds: 1200 s × 1000 = 1,200,000 ms since the last
	 * recorded activity.
	 */
	private static final long timeOutInSecs = 60 * 20; // 20 minutes

	/**
	 * Null or empty disables logging; it is set only by Run, and only when Run gets exactly one
	 * argument.
	 */
	private static String debugLog;
	public static String getDebugLog() { return debugLog; }

	public static void addAck(int sessionId, IpcAck ipcAck) {
		synchronized (acksLock) {
			acks.put(sessionId, ipcAck);
		}
	}

	private final Object waitForInput = new Object();

	private boolean isRunning = true;

	private IpcInput _IpcInput;

	public void Run(final String[] args) {
		 if (args.length == 1)
		 	debugLog = args[0];
    	try {
    		logToFile("IpcClient.Run", IpcCmds.EntryType.Enter, "Starting v1.1", -1);
    		_IpcInput = new IpcInput(this);
    		//create a new thread to process the input
    		new Thread(_IpcInput).start();
    		sendStarted();
    		//send a started cmd to the server
        	 synchronized (waitForInput) {
        		while (isRunning) {
        			try {
        				// The wait ends on notify or after 30 s, so the timeout is checked at
        				// least every 30 s; with the last activity at time 0, the loop ends at the
        				// first check at or after 1,200,000 ms.
        				waitForInput.wait(1000 * 30);
        				long lastTimeInMs = timeInMs.get();
        				if (System.currentTimeMillis() >= lastTimeInMs + (1000 * timeOutInSecs)) // time out after timeOutInSecs seconds of inactivity
        					isRunning = false;
 					} catch (Exception wex) {
 						logToFile("IpcClient.Run.waitForInput", IpcCmds.EntryType.Exception, wex.getMessage(), -1);
					}
        		}
         	}
        	_IpcInput.Stop();
    	} catch (Exception e) {
    		logToFile("IpcClient.Run", IpcCmds.EntryType.Exception, e.getMessage(), -1);
    	}
    	logToFile("IpcClient.Run", IpcCmds.EntryType.Exit, "Exiting", -1);
	}

	/**
	 * Receives a command and notifies the main thread
	 * waiting for input.
	 * @param userData - JSON string to be converted to a IpcPacket object
	*/
	public void ReceivedIpcCommand(String userData) {
		try {
			updateLastOperationTime();
 			Gson gson = new GsonBuilder().create();
			// Trimming drops surrounding whitespace such as a trailing newline; empty input gives
			// null, so p.Cmd throws and the catch logs the raw JSON.
			IpcPacket p = gson.fromJson(userData.trim(), IpcPacket.class);
			if (p.Cmd == IpcPacket.CmdType.Shutdown) {
				logToFile("IpcClient.ReceivedIpcCommand", IpcCmds.EntryType.Info, "Received Shutdown", p.SessionId);
				isRunning = false;
			} else if (p.Cmd == IpcPacket.CmdType.Command) {
				logToFile("IpcClient.ReceivedIpcCommand", IpcCmds.EntryType.Info, "Received Cmd: " + p.Cmd, p.SessionId);
				IpcCmds.run(p);
			} else if (p.Cmd == IpcPacket.CmdType.Ack) {
				// The ack is removed before done() is called, so it completes at most once; an Ack
				// with no registered session is only logged, as an Error.
				synchronized (acksLock) {
					if (acks.containsKey(p.SessionId)) {
						logToFile("IpcClient.ReceivedIpcCommand", IpcCmds.EntryType.Info, "Received mapped Ack Cmd", p.SessionId);
						IpcAck ipcAck = acks.get(p.SessionId);
						acks.remove(p.SessionId);
						ipcAck.done();
					} else {
						logToFile("IpcClient.ReceivedIpcCommand", IpcCmds.EntryType.Error, "Received unmapped Ack Cmd", p.SessionId);
					}
				}
			} else if (p.Cmd == IpcPacket.CmdType.KeepAlive) {
				logToFile("IpcClient.ReceivedIpcCommand", IpcCmds.EntryType.Info, "Received KeepAlive", p.SessionId);
			} else {
				logToFile("IpcClient.ReceivedIpcCommand", IpcCmds.EntryType.Info, "Received unknown Cmd: " + p.Cmd + " json: " + userData, p.SessionId);
			}
        	 // Every parsed packet sends a notify, so a Shutdown ends Run at once instead of after
        	 // the rest of the 30 s slice.
        	 synchronized(waitForInput){
        		 waitForInput.notify();
            }
			
		} catch (Exception ex) {
			logToFile("IpcClient.ReceivedIpcCommand", IpcCmds.EntryType.Exception, "json: " + userData + ",  " + ex.getMessage(), -1);
		}
	}
	
	/**
	 * Appends a line to the debug log file, if one is set.
	 * @param error - The log message.
	*/
	public static synchronized void logToFile(String routine, IpcCmds.EntryType entryType, String error, int sessionId){
			if (debugLog == null || debugLog.isEmpty()) // log disabled
				return;
        try{
            // The file is opened in append mode for each line; the method is synchronized on the
            // class, so lines written from different threads don't interleave.
            FileWriter write = new FileWriter(debugLog,true);
            PrintWriter print_line = new PrintWriter(write);
            Date now = new Date();
            // Each line is tab-separated: month/day/two-digit-year hour:minute, the routine
            // prefixed with "Java.", the entry type name, the message and the session id, where -1
            // marks no session.
            print_line.printf("%tm/%<td/%<ty %<tH:%<tM\tJava.%s\t%s\t%s\tsessionId: %d\n", now, routine, entryType.name(), error, sessionId);
            print_line.close();
            write.close();
        }catch(IOException e){
           	//don't care something went wrong
        	//can't log it to a file that is inaccessible
        }
    }
	
	private void sendStarted() {
		try {
			logToFile("IpcClient.sendStarted", IpcCmds.EntryType.Info, "Sending Started Ipc Cmd", -1);
			IpcPacket packet = new IpcPacket();
			packet.Cmd = IpcPacket.CmdType.Started;
			packet.send();
		} catch (Exception e) {
			logToFile("IpcClient.sendStarted", IpcCmds.EntryType.Exception, e.getMessage(), -1);
		}
	}

}
