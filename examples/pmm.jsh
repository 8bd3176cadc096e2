// The native monitor's part: RootPmmProvider.init with the connection string in PMM_CONNECTION,
// then the host objects, their counters and values.
import com.zentera.pmm.core.RootPmmProvider;

RootPmmProvider provider = new RootPmmProvider();
// -1 is no init code: it stays when init throws, and nothing more is read
int rc = -1;
rc = provider.init(System.getenv("PMM_CONNECTION"));
System.out.println("init: " + rc);
if (rc == 0) {
    for (String obj : provider.getHostObjList()) {
        String[] counters = provider.getCounters(obj);
        System.out.println("[" + obj + "] counters: " + String.join(", ", counters));
        System.out.println("  values: " + String.join(", ", provider.getMBeanValue(obj, counters)));
    }
}
/exit
