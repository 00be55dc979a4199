/*
 * Answers one Flash cross-domain policy request on a socket: setSocket wraps the socket, and run
 * opens the streams, reads the request, sends an XML policy letting any domain reach the viewer
 * port, then closes the streams. setSocket must be called before start.
 */
package com.telvivia.newserver;

import com.telvivia.common.NetworkCommunication;

import java.io.IOException;
import java.net.Socket;

public class PolicyThread extends Thread{
	
	private NetworkCommunication comm;
		
	public void setSocket(Socket socket){
		 this.comm = new NetworkCommunication(socket);
	}
	
	
	public void run(){
		try {
			comm.initStreams();
			this.receivePolicyRequest();
			this.sendPolicyReply();
			comm.closeStreams();	
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}
	
	public void sendPolicyReply() throws IOException{
		//Protection domain, localhost or *
		String reply="<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain='*' to-ports='"+Server.viewerPort+"' /></cross-domain-policy>";
		this.comm.writeString(reply);
    	System.out.println("[SERVER]: Policy reply sent");
	}
	
	public void receivePolicyRequest() throws IOException{
		
		//Policy request from flash is <policy-file-request/>
		String request ="<policy-file-request/>";
		byte[] policyRequest = new byte[request.length()];
		for (int i=0;i<request.length();i++){
			// Reads exactly as many bytes as the expected request has characters; a mismatch only
			// skips the log line, and the reply is still sent.
			policyRequest[i] = this.comm.readByte();
		}
		if (new String (policyRequest).equals(request)){
			System.out.println("[SERVER]: Policy request received");
		}
	}	
}
