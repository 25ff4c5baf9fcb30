package garbeno;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.python.core.PyFile;

/**
 * Jython file object over a C FILE*, such as popen0 or fdopen0 gives. Reads and writes go through
 * the FILE*, and close calls the closer (the address of pclose or fclose) on it, once.
 */
public class PosixFile extends PyFile {

    /**
     * Shared with the PyFile streams; closing through either stream closes the FILE* through it.
     */
    private final Streams streams;

    public PosixFile(long file, String name, String mode, long closer) {
	this(new Streams(file, closer), name, mode);
    }

    private PosixFile(Streams streams, String name, String mode) {
	// Streams must exist before super() can take its in and out streams, which is why the private
	// constructor receives it ready-made.
	super(streams.in, streams.out, name, mode);
	this.streams = streams;
    }

    /**
     * Negative leaves the buffering as it is, 0 makes the FILE* unbuffered, 1 line buffered, and
     * any other size fully buffered with that many bytes.
     */
    public void setbufsize(int bufsize) {
	if (bufsize >= 0) setvbuf(streams.file, bufsize);
    }

    private static final native int fread(long file, byte[] b, int off, int len);
    private static final native int fwrite(long file, byte[] b, int off, int len);
    private static final native int fflush(long file);
    private static final native int setvbuf(long file, int bufsize);
    private static final native int closeFILE(long file, long closer);

    /**
     * The input and output streams that PyFile reads and writes, both over the one FILE*.
     */
    private static class Streams {
	final long file;
	final long closer;
	boolean closed = false;

	Streams(long file, long closer) {
	    this.file = file;
	    this.closer = closer;
	}

	void check(int ret) throws IOException {
	    // Any negative native result becomes an IOException carrying the errno text.
	    if (ret < 0) throw new IOException(posix.strerror((int) posix.getErrno()));
	}

	synchronized void close() throws IOException {
	    // A second close, from either stream, returns without calling the closer again.
	    if (closed) return;
	    closed = true;
	    check(closeFILE(file, closer));
	}

	final InputStream in = new InputStream() {
	    public int read() throws IOException {
		byte[] b = new byte[1];
		// Masking gives 0..255, so a data byte of -1 is not mistaken for end of stream.
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	    }
	    public int read(byte[] b, int off, int len) throws IOException {
		// A zero-length read returns 0 without a native call, as InputStream requires.
		if (len == 0) return 0;
		int n = fread(file, b, off, len);
		check(n);
		// fread returning 0 means end of file, which InputStream reports as -1.
		return n == 0 ? -1 : n;
	    }
	    public void close() throws IOException {
		Streams.this.close();
	    }
	};

	final OutputStream out = new OutputStream() {
	    public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	    }
	    public void write(byte[] b, int off, int len) throws IOException {
		// Only negative results are checked; the count written is not compared with len.
		check(fwrite(file, b, off, len));
	    }
	    public void flush() throws IOException {
		check(fflush(file));
	    }
	    public void close() throws IOException {
		Streams.this.close();
	    }
	};
    }
}
