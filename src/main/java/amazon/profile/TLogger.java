/*
 * Forwards each tracing call to the wrapped trapz logger in mBase and returns its result where
 * there is one; the shorter l and h forms pass 0 for the two trailing integers the base methods
 * take.
 */
package amazon.profile;

/**
 * Tracing class that delegates to a com.amazon.android.trapz.TLogger.
 *
 */
@Deprecated
public class TLogger
{

    /**
     * Package private constructor for use by TLoggerFactory only.
     * 
     * @param base The trapz logger all calls are delegated to.
     */
    TLogger(com.amazon.android.trapz.TLogger base) {
        // mBase is set only here, so a null base makes every later call throw
        // NullPointerException.
        mBase = base;
    }

    private com.amazon.android.trapz.TLogger mBase;
   
        
    /**
     * Returns this so settings chain, e.g. enableTrapz(true).enableLog(false).
     */
    public TLogger enableTrapz(boolean isTrapzEnabled) {
        mBase.enableTrapz(isTrapzEnabled);
        return this;
    }
    
    public TLogger enableLog(boolean isLogEnabled) {
        mBase.enableLog(isLogEnabled);
        return this;
    }
    
    public void l(int event) {
        mBase.l(event);
    }       
    
    public void l(int event, int methodId, int signalType) {
        // Both extra arguments are zero, so l(5, 2, 1) reaches the base as l(5, 2, 1, 0, 0).
        mBase.l(event, methodId, signalType, 0, 0);
    }
    
    public void l(int event, int methodId, int signalType, String data) {
        mBase.l(event, methodId, signalType, 0, 0, data);
    }
    
    public void h(int event) {
        mBase.h(event);
    }
    
    public void h(int event, int methodId, int signalType) {
        mBase.h(event, methodId, signalType, 0, 0);
    }
    
    public int getTraceId(String traceName) {
        return mBase.getTraceId(traceName);
    }

    public int getTraceId(String traceName, String arg2, String arg3) {
        return mBase.getTraceId(traceName, arg2, arg3);
    }
}
