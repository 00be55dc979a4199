package com.telvivia.common;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The data streams of one socket. Numbers are big-endian, and every write reaches the peer
 * when it is made, since the callers never flush.
 */
public class NetworkCommunication {

	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public NetworkCommunication(Socket socket) {
		this.socket = socket;
	}

	public void initStreams() throws IOException {
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	//closing the socket ends the connection for the peer and for a thread blocked reading it
	public void closeStreams() throws IOException {
		socket.close();
	}

	//read timeout in milliseconds, 0 for none
	public void allowTimeout(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public short readShort() throws IOException {
		return in.readShort();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public double readDouble() throws IOException {
		return in.readDouble();
	}

	public void writeInt(int value) throws IOException {
		out.writeInt(value);
		out.flush();
	}

	public void writeDouble(double value) throws IOException {
		out.writeDouble(value);
		out.flush();
	}

	//the string's bytes as they are; the callers add their own line ends
	public void writeString(String value) throws IOException {
		out.write(value.getBytes());
		out.flush();
	}
}
