/*
 * Runs a Java method on its own thread once a given signal arrives. setTriger records the signal
 * number, the Method and its receiver, then starts the thread. run blocks the signal, waits for it
 * with posix.sigwait, unblocks it, and then invokes the method with the signal number boxed as a
 * Long.
 */
package garbeno;

import java.lang.reflect.Method;

class SignalHandlerTriger extends Thread{
    long signal = 0;
    Method method = null;
    Object this_ptr = null;
    public void setTriger(long signal,Method method,Object this_ptr){
	this.signal = signal;
	this.method = method;
	this.this_ptr = this_ptr;
	// start() may run only once per Thread object, so a second setTriger call on the same object
	// throws IllegalThreadStateException.
	start();
    }
    public void run(){
	Long signalObj = new Long(signal);
	// Blocked first so the signal stays pending for sigwait. signal is the signal number, and the
	// handler receives it.
	long[] set = { signal };
	long sigprocmask_ret = posix.sigprocmask(posix.getSignalConstValue("SIG_BLOCK"),set,null);
	posix.print("SignalHandlerTriger.run() signal="+signal+" SIG_BLOCK="+posix.getSignalConstValue("SIG_BLOCK")+" sigprocmask_ret = "+sigprocmask_ret+"\n");

	posix.print("SignalHandlerTriger.run() sigwait() call\n");
	long[] retArr = new long[1];	
	posix.sigwait(set,retArr);
	posix.print("SignalHandlerTriger.run() sigwait() returned\n");

	posix.sigprocmask(posix.getSignalConstValue("SIG_UNBLOCK"),set,null);

	Object[] arg = new Object[1];
	arg[0] = signalObj;
	posix.print("SignalHandlerTriger.run() invoke() call\n");
	invoke(this_ptr,method,arg);
	posix.print("SignalHandlerTriger.run() invoke() returned\n");
       
    }

    private void invoke(Object target,Method m,Object[] args){
	try{
	    // Any exception from the handler, or from reflection, is printed here and never reaches
	    // the caller.
	    m.invoke(target,args);
	}catch(Exception e){
	    e.printStackTrace();
	}
    }

}
