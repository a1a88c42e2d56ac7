package com.garnovex.common.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps another input stream and keeps a running total of the bytes its read calls return. All
 * other calls go straight through to the wrapped stream, and the total is read with getFlowBytes.
 */
public class FlowStatInputStream extends InputStream {
	long m_lFlowBytes = 0;
	InputStream m_is;
	
	public FlowStatInputStream(InputStream is){
		m_is = is;
	}
	
	public long getFlowBytes(){
		return m_lFlowBytes;
	}
	
	@Override
	public int read() throws IOException{
		int value = m_is.read();
		// -1 marks end of stream and is not counted.
		if (value >= 0){
			m_lFlowBytes += 1;
		}
		return value;
	}
	
	@Override
	public int read(byte b[]) throws IOException{
		int bytes = m_is.read(b);
		// A result of 0 or -1 leaves the total unchanged.
		if (bytes > 0){
			m_lFlowBytes += bytes;
		}
		return bytes;
	}

	@Override
	public int read(byte b[], int off, int len) throws IOException{
		int bytes = m_is.read(b, off, len);
		if (bytes > 0){
			m_lFlowBytes += bytes;
		}
		return bytes;
	}

	@Override
	public long skip(long n) throws IOException{
		// Skipped bytes are not added to the total.
		return m_is.skip(n);
	}

	@Override
	public int available() throws IOException{
		return m_is.available();
	}

	@Override
	public void close() throws IOException{
		if (m_is != null)
			m_is.close();
		// Clearing the reference makes any later call other than close throw NullPointerException.
		m_is = null;
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		m_is.mark(readlimit);
	}

	@Override
	public boolean markSupported(){
		return m_is.markSupported();
	}

	@Override
	public synchronized void reset()
			throws IOException{
		// The total is not rewound, so bytes read again after reset are counted twice.
		m_is.reset();
	}
}
