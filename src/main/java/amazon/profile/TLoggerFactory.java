package amazon.profile;

/**
 * Creates TLogger instances wrapping trapz loggers.
 * 
 */
@Deprecated
public class TLoggerFactory {

    public static TLogger getLogger(String name) {
        return new TLogger(com.amazon.android.trapz.TLoggerFactory.getLogger(name));
    }
}
