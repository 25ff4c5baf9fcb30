/*
 * Exposes POSIX system calls to Java and Jython, mostly as native methods from the posix library,
 * which is loaded when the class initializes. As a Jython module, initModule replaces the module's
 * contents with what the native init installs, restores the entries named by getNames, and adds an
 * environ dictionary. The Java helpers around the natives convert arguments: Python dicts become
 * NAME=value strings, socket, signal and wait names become constants, signal bitmasks become lists
 * of signal numbers, CPU lists become flag arrays, and addresses become long arrays in the layout
 * the native side reads. Debug output goes through print to a stdio stream chosen by name, stderr
 * unless changed.
 */
package garbeno;

import java.io.File;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.python.core.InitModule;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;

public class posix implements InitModule {

    public static PyObject error;

    static {
        // Every native method depends on this load. Only Exception is caught, so an
        // UnsatisfiedLinkError (an Error) still propagates out of class initialization.
        java.security.AccessController.doPrivileged(
            new PrivilegedAction() {
		public Object run() {
		    try {
			System.loadLibrary("posix");
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		    return null;
	        }
            }
	);
    }

    public void initModule(PyObject module) {
    	try {
    	    // Falls back to a plain string when Py has no OSError field at link time.
    	    error = Py.OSError;
    	} catch (NoSuchFieldError e) {
    	    error = new PyString("os.error");
    	}

    	// Order matters: the current entries are snapshotted into osModule before clear() and
    	// native init, so getNames can later restore chosen entries from the snapshot.
    	module.__delitem__("initModule");
    	Hashtable osModule = new Hashtable();
    	PyObject keyseq = module.invoke("keys");
    	for (int i=0; i<keyseq.__len__(); i++) {
    	    PyObject key = keyseq.__getitem__(i);
    	    PyObject val = module.__getitem__(key);
    	    osModule.put(key.toString(), val);
    	}
    	module.invoke("clear");

    	init(module, error);

    	// Each name returned by getNames gets back its pre-init value from the snapshot, replacing
    	// whatever init stored under that name.
    	String[] names = getNames();
    	for (int i=0; i<names.length; i++) {
    	    module.__setitem__(names[i].intern(),(PyObject)osModule.get(names[i]));
    	}

    	// environ is built from the Hashtable that convertenviron returns, with each value wrapped
    	// as a PyString.
    	PyObject env = new PyDictionary();
    	Hashtable h = convertenviron();
    	Enumeration keys = h.keys();
    	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    env.__setitem__(key, new PyString((String) h.get(key)));
    	}

    	module.__setitem__("environ",env);
    }

    private static final native String[] getNames();
    private final native void init(PyObject module, PyObject error);
    private static final native Hashtable convertenviron();

    public static final native int chdir(String path);
    public static final native int chmod(String path, int mode);
    public static final native void fsync(int fd);
    public static final native void fdatasync(int fd);
    public static final native void chown(String path, int uid, int gid);
    public static final native String getcwd();
    public static final native int link(String link, String path);
    /**
     * Uses java.io.File rather than a native call, and wraps the returned name array in a PyList.
     */
    public static final PyList listdir(String path) {
    	return new PyList(Py.java2py(new File(path).list()));
    }
    public static final native PyTuple lstat(String path);
    public static final void mkdir(String path) {
    	// Default mode 0777 is an octal literal, i.e. decimal 511.
    	mkdir(path, 0777);
    }
    public static final native int mkdir(String path, int mode);
    public static final native int nice(int inc);
    public static final native String readlink(String path);
    public static final native int rename(String path, String newpath);
    public static final native int rmdir(String path);
    public static final native PyTuple stat(String path);
    public static final native void symlink(String src, String dest);
    public static final native long access(String path,int mode);
    public static final native String ttyname(int fd);
    public static final native int system(String cmd);
    public static final native int umask(int mask);
    public static final native int unlink(String path);
    public static final void remove(String path) {
    	// The unlink return code is dropped, so callers of remove learn nothing about failure from
    	// the result.
    	unlink(path);
    }
    public static final native int utime(String path, int[] tbuf);
    public static final native long[] times();

    public static final native void _exit(int status);
    public static final native void execv(String cmd, String[] argv);
    /**
     * Builds one KEY=value string per key of env, in the order that env.keys() returns them, and
     * passes the array to execve0.
     */
    public static final void execve(String cmd, String[] argv, PyObject env) {
        PyObject keyseq = env.invoke("keys");
        String[] envstrings = new String[keyseq.__len__()];
        for (int i=0; i<keyseq.__len__(); i++) {
    	    PyObject key = keyseq.__getitem__(i);
    	    PyObject val = env.__getitem__(key);
    	    if (!getName().equals("os2") || (!key.equals("BEGINLIBPATH") && !key.equals("ENDLIBPATH")))
    	    	envstrings[i] = key.toString()+"="+val.toString();
	}
        execve0(cmd, argv, envstrings);
    }
    public static final native int execve0(String cmd, String[] argv, String[] envstrings);
    public static final native int spawnv(int mode, String cmd, String[] argv);
    public static final int spawnve(int mode, String cmd, String[] argv, PyObject env) {
	// Same conversion as execve but with no platform check, so every key of env becomes a
	// KEY=value entry.
	PyObject keyseq = env.invoke("keys");
	String[] envstrings = new String[keyseq.__len__()];
	for (int i=0; i<keyseq.__len__(); i++) {
    	    PyObject key = keyseq.__getitem__(i);
    	    PyObject val = env.__getitem__(key);
    	    envstrings[i] = key.toString()+"="+val.toString();
	}
	return spawnve0(mode, cmd, argv, envstrings);
    }
    private static final native int spawnve0(int mode, String cmd, String[] argv, String[] envstrings);
    public static final native int fork();
    public static final native int getegid();
    public static final native int geteuid();
    public static final native int getgid();
    public static final native int getpid();
    public static final native int getpgrp();
    public static final native int getppid();
    public static final native int getuid();
    public static final native int kill(int pid, int sig);
    public static final native void plock(int op);
    public static final PosixFile popen(String command) {
        return popen(command, "r", -1);
    }
    public static final PosixFile popen(String command, String mode) {
        return popen(command, mode, -1);
    }
    /**
     * The PosixFile receives the handle from popen0 and the value from pclose0, then gets bufsize.
     * The shorter overloads pass mode "r" and bufsize -1.
     */
    public static final PosixFile popen(String command, String mode, int bufsize) {
        PosixFile P = new PosixFile(popen0(command, mode, bufsize),
				    command, mode, posix.pclose0());
	P.setbufsize(bufsize);
        return P;
    }
    private static final native long popen0(String command, String mode, int bufsize);
    private static final native long pclose0();
    public static final native int setuid(int uid);
    public static final native int setgid(int gid);
    public static final native void setpgrp();
    public static final native PyTuple wait(int status, int option);
    public static final native PyTuple waitpid(int pid, int options);
    public static final native void setsid();
    public static final native void setpgid();
    public static final native int tcgetpgrp(int fd);
    public static final native void tcsetpgrp(int fd, int pgrp);
    public static final native int open(String filename, int flags, int mode);
    public static final int open(String filename, int flags) {
        // Without a mode the file is opened with 0777 (octal), as in mkdir.
        return open(filename, flags, 0777);
    }
    public static final native long close(int fd);
    public static final native int dup(int fd);
    public static final native long dup2(int fd, int newfd);
    public static final native long lseek(int fd, long pos, int how);
    public static final native int read(int filedescriptor, byte[] b);
    public static final native int write(int filedescriptor, byte[] b);
    public static final native PyTuple fstat(int fd);
    public static final PosixFile fdopen(int fd) {
    	return fdopen(fd, "r", -1);
    }
    public static final PosixFile fdopen(int fd, String mode) {
    	return fdopen(fd, mode, -1);
    }
    /**
     * Like popen, but the stream is labelled "(fdopen)" and paired with the value from fclose0.
     */
    public static final PosixFile fdopen(int fd, String mode, int bufsize) {
        PosixFile P = new PosixFile(fdopen0(fd, mode),
				    "(fdopen)", mode, posix.fclose0());
	P.setbufsize(bufsize);
        return P;
    }
    private static final native long fdopen0(int fd, String mode);
    private static final native long fclose0();
    public static final native void mkfifo(String filename, int mode);
    public static final native void ftruncate(int fd, int length);
    public static final native void putenv(String key, String value);
    public static final native String strerror(int i);
    public static final native int WIFSTOPPED(int status);
    public static final native int WIFSIGNALED(int status);
    public static final native int WIFEXITED(int status);
    public static final native int WEXITSTATUS(int status);
    public static final native int WTERMSIG(int status);
    public static final native int WSTOPSIG(int status);
    public static final native PyTuple fstatvfs(int fd);
    public static final native PyTuple fstatvfs(String path);

    /**
     * Prints each name that getNames returns, one per line, through the debug print stream.
     */
    public static void main(String[] argv) {
        String[] names = getNames();
        for (int i=0; i<names.length; i++) {
    	    println(names[i]);
	}
    }
    public static final native String getName();

    public static final native int creat(String file_name, int mode);
    public static final native int time(long[] array);
    public static final native int mknod(String file_name, int mode, int dev);
    public static final native int lchown16(String file_name, int uid, int gid);
    public static final native int stime(long[] tp);
    public static final native int ptrace(int request, int pid, byte[] addr, byte[] data);
    public static final native int alarm(int sec);
    public static final native int pause();
    public static final native void sync();
    public static final native int pipe(int[] fildes);
    public static final native void hogehoge();

    //
    // for debugging
    //
    private static String printIOName = "stderr";
    /**
     * Switches the debug stream only when getStdIOFILE accepts the name with a non-negative
     * result; otherwise printIOName stays as it was and the result is returned. It is synchronized
     * so that concurrent calls update printIOName one at a time.
     */
    public static final synchronized long setPrintFILE(String fileName){
	long ret = getStdIOFILE(fileName);
	if(ret >= 0){
	    printIOName = fileName;
	}
	return ret;
    }
    public static final void println(String str){
	print(str+"\n");
    }
    public static final void print(String str){
	// The stream handle is looked up again on every call, so a setPrintFILE change applies to the
	// very next print.
	print(getStdIOFILE(printIOName),str);
    }
    public static final native long getStdIOFILE(String name);
    public static final native void print(long file,String str);
    public static final native String gets();
    public static final native String[] getenvs();

    //
    // for socket.
    //
    public static final native int socket(int domain,int type,int protocol);
    /**
     * Each name is turned into its constant by getSocketConstValue and narrowed to int before the
     * native socket call.
     */
    public static final int socket(String fmly,String type,String proto){
	return socket((int) getSocketConstValue(fmly),
		      (int) getSocketConstValue(type),
		      (int) getSocketConstValue(proto));
    }
    
    public static final native int bind(int sockfd, long[] addr);
    /**
     * bind and connect with string arguments both build the address through getAddrArr(String,
     * String, String).
     */
    public static final int bind(int sockfd, String fmly, String addr ,String port){
	return bind(sockfd, getAddrArr(fmly, addr ,port));
    }
    
    public static final native int connect(int sockfd, long[] addr);
    public static final int connect(int sockfd, String fmly, String addr ,String port){
	return connect(sockfd, getAddrArr(fmly, addr ,port));
    }
    public static final native int listen(int sockfd, int backlog);
    public static final native int accept(int sockfd, long[] sockopt);
    public static final native long getsockname(int sockfd, long[] addr);
    public static final native long getpeername(int sockfd, long[] addr);
    public static final native long setsockopt(int sockfd, int level, int optname, byte[] optval, int optlen);
    public static final native long getsockopt(int sockfd, int level, int optname, byte[] optval,int[] optlen);
    public static final native int send(int sockfd, byte[] msg, int flags, long msglen);
    public static final native int recv(int sockfd, byte[] buf, int flags, long len);
    public static final native int sendto(int sockfd, byte[] msg, int flags, long msglen,long[] to);
    public static final native int recvfrom(int sockfd, byte[] buf, int flags, long len,long[] from);
    
    public static final native long inetaddr(String addr);
    public static final native String inetntoa(long addr);
    public static final native long htons(long s);
    
    public static final native long getSocketConstValue(String key);
    
    /**
     * Layout is family, address, port, other.
     */
    public static final long[] getAddrArr(long fmly, long addr, long port,long other){
	long[] ret = new long[4];
	ret[0] = fmly;
	ret[1] = addr;
	ret[2] = port;
	ret[3] = other;
	return ret;
    }
    public static final long[] getAddrArr(String fmly,String addr,String port){
	// port is parsed as a decimal number, so "8080" becomes 8080, and is then put into network
	// byte order by htons. The address goes through inetaddr, and the fourth slot is 0.
	return getAddrArr(posix.getSocketConstValue(fmly),
			  posix.inetaddr(addr),
			  posix.htons(Long.parseLong(port)),0);
    }
    /**
     * fmly comes last among the parameters but is stored first. addr must hold at least two longs,
     * which land in slots 4 and 5.
     */
    public static final long[] getAddrArr6(long flowinfo, long[] addr, long port, long scopeid, long other, long fmly){
	long[] ret = new long[7];
	ret[0] = fmly;
	ret[1] = flowinfo;
	ret[2] = port;
	ret[3] = scopeid;
	ret[4] = addr[0];
	ret[5] = addr[1];
	ret[6] = other;
	return ret;
    }
    /**
     * The path bytes, with their zero terminator from StringToBytes, start at slot 2. A path of
     * more than 107 bytes therefore overflows the 110 slots with ArrayIndexOutOfBoundsException.
     * Bytes are signed, so non-ASCII bytes are stored as negative longs.
     */
    public static final long[] getAddrArrUN(long length, String file, long fmly){
	long[] ret = new long[110];
	ret[0] = fmly;
	ret[1] = length;
	byte[] b = StringToBytes(file);
	for(int i = 0; i < b.length; i++)ret[i+2] = b[i];
	return ret;
    }
    /**
     * Five slots stored in parameter order: pid, sec, msec, pad, other.
     */
    public static final long[] getAddrArrNL(long pid,long sec,long msec,long pad,long other){
	long[] ret = new long[5];
	ret[0] = pid;
	ret[1] = sec;
	ret[2] = msec;
	ret[3] = pad;
	ret[4] = other;
	return ret;
    }

    public static final native long getErrno();
    public static final native long getCycleCounter();

    /**
     * Decodes as UTF-8 the bytes before the first zero, or the whole array if it holds no zero.
     * For example {65,66,0,67} gives "AB", and an array that starts with zero gives "". If
     * decoding throws, the result stays "Can't converte".
     */
    private static final String BytesToString(byte[] b){
	long end = b.length - 1;
	String str = "Can't converte";
	for(int i = 0; i < b.length; i++)if(b[i] == 0){
	    end = i - 1;
	    break;
	}
	byte[] bb = new byte[(int)end+1];
	System.arraycopy(b,0,bb,0,bb.length);
	try{
	    str = new String(bb,"UTF-8");
	}catch(Exception e){
	    e.printStackTrace();
	}
	return str;
    }
    private static final byte[] StringToBytes(String str){
	// Uses the platform default charset and appends one zero byte, so "ab" gives {97,98,0}.
	byte[] bb = str.getBytes();
	byte[] b = new byte[bb.length+1];
	System.arraycopy(bb,0,b,0,bb.length);
	b[bb.length] = 0;
	return b;
    }

    //
    // for others.
    //
    public static final native int writev(int fd, byte[] buff, int vlen);
    public static final native int uname(String[] buf);
    public static final native long malloc(int size);
    public static final native void free(long ptr);
    
    public static final native long munmap(long start, long len);
    public static final native int mprotect(long start, int len, int prot);
    public static final native long mmap(long start, long len, int prot, int flags,int fd, int offset);
    public static final native long getMmapConstValue(String key);

    /**
     * stat64 fills 20 slots, and 13 of them are copied into buf in the order the inline comments
     * list. buf needs at least 13 elements. buf is filled whatever stat64 returns, and that result
     * is passed back unchanged.
     */
    public static final long stat(String path,long[] buf){
	long[] retVal = new long[20];

	long ret = stat64(path,retVal);

	buf[0] = retVal[0];	// st_dev
	buf[1] = retVal[19];	// st_ino
	buf[2] = retVal[3];	// st_mode
	buf[3] = retVal[4];	// st_nlink
	buf[4] = retVal[5];	// st_uid
	buf[5] = retVal[6];	// st_gid
	buf[6] = retVal[7];	// st_rdev
	buf[7] = retVal[9];	// st_size
	buf[8] = retVal[10];	// st_blksize
	buf[9] = retVal[11];	// st_blocks
	buf[10] = retVal[13];	// st_atime
	buf[11] = retVal[15];	// st_mtime
	buf[12] = retVal[17];	// st_ctime
	
	return ret;
    }
    public static final native long stat64(String path,long[] buf);//man 2 stat,stat64

    /**
     * Same slot mapping as stat(String,long[]), but taken from fstat64 on an open descriptor.
     */
    public static final long fstat(long fd,long[] buf){
	long[] retVal = new long[20];

	long ret = fstat64(fd,retVal);

	buf[0] = retVal[0];	// st_dev
	buf[1] = retVal[19];	// st_ino
	buf[2] = retVal[3];	// st_mode
	buf[3] = retVal[4];	// st_nlink
	buf[4] = retVal[5];	// st_uid
	buf[5] = retVal[6];	// st_gid
	buf[6] = retVal[7];	// st_rdev
	buf[7] = retVal[9];	// st_size
	buf[8] = retVal[10];	// st_blksize
	buf[9] = retVal[11];	// st_blocks
	buf[10] = retVal[13];	// st_atime
	buf[11] = retVal[15];	// st_mtime
	buf[12] = retVal[17];	// st_ctime
	
	return ret;
    }
    public static final native long fstat64(long fd,long[] buf);//man 2 fstat,fstat64
    
    public static final native long lstat64(String path,long[] buf);
    
    public static final native long getIoctlConstValue(String name);
    public static final native long ioctl(long fd,long request,byte[] buf);
    public static final native long gettimeofday(long[] tv,long[] dz);
    public static final native long settimeofday(long[] tv,long[] dz);
    public static final native long fcntl64(long fd,long cmd,long[] argsp);
    public static final native long select(long nfds,long[] inp, long[] outp, long[] exp, long[] timesp);

    public static final native long getSignalConstValue(String key);
    public static final long sigwait(long signal,long[] retArr){
	// The bitmask is expanded into signal numbers before the native sigwait.
	return sigwait(sigmaskToList(signal),retArr);
    }
    public static final native long sigwait(long[] signal,long[] retArr);

    /**
     * Scans all 64 bits from lowest to highest and lists the index of each set bit. For example, a
     * mask of 10 (binary 1010) gives {1,3}, and 0 gives an empty array.
     */
    public static final long[] sigmaskToList(long sigmask){
	long[] mask  = null;
	long msk = sigmask;
	Vector vec = new Vector();

	for(int i = 0; i < 64; i += 1, msk>>=1){
	    if((msk & 0x01) == 1)vec.add(new Long(i));
	}
	mask = new long[vec.size()];
	for(int i = 0; i < mask.length; i++){
	    mask[i] = ((Long)vec.get(i)).longValue();
	}

	return mask;
    }
    /**
     * Inverse of sigmaskToList: {1,3} gives 10. Negative entries are skipped. Because a long shift
     * uses only the low six bits of its distance, an entry of 64 sets bit 0.
     */
    public static final long listToSigmask(long[] list){
	long signal = 0;
	for(int i = 0; i < list.length; i++){
	    if(list[i] >= 0){
		signal = signal | (0x01L << (int)list[i]);
	    }
	}
	return signal;
    }

    public static final long sigsuspend(long signal){
	return sigsuspend(sigmaskToList(signal));
    }
    private static final native long sigsuspend(long[] signal);

    public static final long sigpause(long signal){
	return sigpause(sigmaskToList(signal));
    }
    private static final native long sigpause(long[] signal);

    /**
     * The native call always writes the old mask into a private holder, which is copied into
     * oldset[0] only when the caller passed an oldset. Pass null to discard it.
     */
    public static final long sigprocmask(long how,long[] set,long[][] oldset){
	long[][] old = new long[1][];
	long ret = sigprocmaskNative(how,set,old);
	if(oldset != null)oldset[0] = old[0];
	return ret;
    }
    public static final long sigprocmask(long how,Long set){
	// set is read as a bitmask and expanded with sigmaskToList, and the old mask is discarded.
	return posix.sigprocmask(how,sigmaskToList(set.longValue()),null);
    }
    private static final native long sigprocmaskNative(long how,long[] set,long[][] oldset);

    /**
     * Turns Class.toString() text into a JNI type descriptor: "class java.lang.String" gives
     * "Ljava/lang/String;", "class [I" gives "[I", and "int" gives "I". The dot-to-slash replace
     * runs last, so it applies to every branch.
     */
    private static final String classPathToNativePath(String str){
	String nativePath = str;
	
	if(nativePath.indexOf("class [") == 0){
	    nativePath = nativePath.substring("class ".length());
	}else if(nativePath.indexOf("class ") == 0){
	    nativePath = "L"+nativePath.substring("class ".length())+";";
	}else if(nativePath.indexOf("interface ") == 0){
	    nativePath = "L"+nativePath.substring("interface ".length())+";";
	}else if(nativePath.indexOf("[]",0) >= 0){
	    // Handles the "Type[]" form. An element type that Class.forName resolves, such as
	    // "java.lang.String", is converted recursively and prefixed with "[", giving
	    // "[Ljava/lang/String;" after the final replace.
	    String cls = nativePath.substring(0,nativePath.indexOf("[]",0));
	    String cls_path = cls;
	    try{
		cls_path = classPathToNativePath(Class.forName(cls).toString());
	    }catch(Exception e){
		e.printStackTrace();
	    }
	    nativePath = "[" + cls_path;
	}

	else if(nativePath.equals("boolean"))nativePath = "Z";
	else if(nativePath.equals("byte"))nativePath = "B";
	else if(nativePath.equals("char"))nativePath = "C";
	else if(nativePath.equals("short"))nativePath = "S";
	else if(nativePath.equals("int"))nativePath = "I";
	else if(nativePath.equals("long"))nativePath = "J";
	else if(nativePath.equals("float"))nativePath = "F";
	else if(nativePath.equals("double"))nativePath = "D";
	else if(nativePath.equals("void"))nativePath = "V";
	nativePath = nativePath.replace(".","/");
	
	return nativePath;
    }
    /**
     * Builds "(params)return" from the JNI codes of each parameter type and the return type. For
     * example, void f(int, String) gives "(ILjava/lang/String;)V". A null m is only reported by
     * print, and then getParameterTypes throws NullPointerException.
     */
    public static final String getMethodNativeSignature(Method m){
	print(" posix.getMethodNativeSignature() called\n");
	if(m == null){
	    print(" posix.getMethodNativeSignature() method is null\n");
	}else{
	    print(" posix.getMethodNativeSignature() method is NOT null\n");
	    print(" posix.getMethodNativeSignature() method="+m.toString()+"\n");
	}
	
	Class[] paramTypes = m.getParameterTypes();
	print(" posix.getMethodNativeSignature() paramTypes="+paramTypes.toString()+"\n");
	Vector nativeParamTypes = new Vector();
	for(int i = 0;i < paramTypes.length;i++){
	    String param = classPathToNativePath(paramTypes[i].toString());
	    print("paramTypes["+i+"]="+param+"\n");
	    nativeParamTypes.add(param);
	}
	String params = "";
	for(int i = 0;i < nativeParamTypes.size();i++){
	    params += nativeParamTypes.get(i);
	}
	params = "(" + params + ")";

	String ret = classPathToNativePath(m.getReturnType().toString());

	return params + ret;
    }

    public static final native long getPthreadConstValue(String key);
    public static final native long pthreadCreate(long[] native_pthread_t, long[] native_pthread_attr_t, Class objectClass,Method method, Object this_ptr, Object[] args);
    public static final native long pthreadJoin(long th, Object[] val_ptr);
    public static final native void pthreadExit(long val);
    public static final native long gettid();
    
    /**
     * Each call starts a new thread that handles one delivery of signal number signum and then
     * ends. Always returns 0.
     */
    public static final long signal(long signum,Method method,Object this_ptr){
	new SignalHandlerTriger().setTriger(signum,method,this_ptr);
	return 0;
    }

    /**
     * Each sigaction overload feeds the next: the mask bitmask is expanded to a list, then act is
     * packed as class, method, receiver, mask and flags.
     */
    public static final long sigaction(long signum,Class objectClass,Method method, Object this_ptr,Long sa_mask,Long sa_flags){
	print("garbeno.posix sigaction()1 called\n");
	return sigaction(signum,objectClass,method,this_ptr,posix.sigmaskToList(sa_mask.longValue()),sa_flags);
    }
    public static final long sigaction(long signum,Class objectClass,Method method, Object this_ptr,long[] sa_mask,Long sa_flags){
	print("garbeno.posix sigaction()2 called\n");
	return sigaction(signum,objectClass,method,this_ptr,sa_mask,sa_flags,null);
    }
    public static final long sigaction(long signum,Class objectClass,Method method, Object this_ptr,long[] sa_mask,Long sa_flags,Object[] oldact){
	print("garbeno.posix sigaction()3 called\n");
	Object[] act = new Object[5];
	act[0] = objectClass;
	act[1] = method;
	act[2] = this_ptr;
	act[3] = sa_mask;
	act[4] = sa_flags;
	// Gives the native side a 5-slot array to write the previous action into even when the caller
	// doesn't want it.
	if(oldact == null){
	    oldact = new Object[5];
	}
	return sigaction(signum,act,oldact);
    }

    public static final native long sigaction(long signum,Object[] act,Object[] oldact);
    public static final native long nanosleep(long sec,long usec,long[] rem);
    public static final native long schedYield();
    public static final native long schedSetAffinity(long pid,boolean[] mask);
    public static final native long schedGetAffinity(long pid,boolean[] mask);
    /**
     * Turns a list of CPU numbers into 1024 flags. For example, {0,2} sets flags 0 and 2. Negative
     * entries are skipped, and a number of 1024 or more throws ArrayIndexOutOfBoundsException.
     */
    public static final long schedSetAffinity(long pid,long[] mask_l){
	boolean[] mask_b = new boolean[1024];
	for(int i = 0;i < mask_b.length;i++)mask_b[i] = false;
	for(int i = 0;i < mask_l.length;i++){
	    if(mask_l[i] >= 0)mask_b[(int)mask_l[i]] = true;
	}
	return posix.schedSetAffinity(pid,mask_b);
    }
    /**
     * Writes the CPU numbers whose flags the native call set into mask_l in ascending order, and
     * leaves -1 in unused slots. For example, a length-4 mask_l with CPUs 0 and 1 available
     * becomes {0,1,-1,-1}. CPUs beyond mask_l's length are dropped, and the native return value is
     * passed back.
     */
    public static final long schedGetAffinity(long pid,long[] mask_l){
	boolean[] mask_b = new boolean[1024];
	for(int i = 0;i < mask_b.length;i++)mask_b[i] = false;
	for(int i = 0;i < mask_l.length;i++)mask_l[i] = -1;
	long ret = posix.schedGetAffinity(pid,mask_b);
	int j = 0;
	for(int i = 0;i < mask_b.length;i++){
	    if(mask_b[i] == true){
		if(j < mask_l.length)mask_l[j++] = i;
	    }
	}
	return ret;
    }

    public static final native long readNativeMemcpy(byte[] target,long src,long size);
    public static final native long writeNativeMemcpy(long dest,byte[] src,long size);

    public static final native long statfs(String path,long[] buf);
    public static final native long fstatfs(long fd,long[] buf);

    public static final native long opendir(String name);
    public static final native Object[] readdir(long ptr_dir);
    public static final native long closedir(long ptr_dir);

    public static final native long poll(long[] fds, String[][] ev, String[][] rev, long timeout);

    /**
     * Each option name is mapped by getWaitConstValue and ORed into the flags. Names that map to a
     * negative value are ignored, so an empty or unrecognised list gives options 0.
     */
    public static final long waitpid(long pid,long[] retstatus,String[] options){
	long options_val = 0;
	for(int i = 0;i < options.length;i++){
	    long ret = posix.getWaitConstValue(options[i]);
	    if(ret >= 0)options_val = options_val | ret;
	}
	return posix.waitpidT(pid,retstatus,options_val);
    }
    public static final native long waitpidT(long pid,long[] retstatus,long options);
    public static final native long getWaitConstValue(String name);

    public static final native long getitimer(long which, long[] curr_value);
    public static final native long setitimer(long which, long[] new_value, long[] old_value);
    public static final native long getrusage(long who, long[] usage);
}
