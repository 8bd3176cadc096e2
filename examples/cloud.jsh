// The console's part: a cloud from a clouds data file, then status, start, get, terminate.
// CLOUD names the cloud block; CLOUDS_DATA the file (default: the sample one).
import com.zentera.cloud.*;
import java.util.Arrays;

String file = System.getenv().getOrDefault("CLOUDS_DATA", "src/main/resources/clouds-data.xml");
String id = "exec-1";
CloudInterface cloud = CloudFactory.getCloud(file, System.getenv("CLOUD"));
System.out.println("cloud: " + cloud);
System.out.println("status: " + cloud.getStatus());
System.out.println("started: " + cloud.startAMInstances(2, id));
String[] machines = cloud.getAMInstances(2, id);
System.out.println("machines: " + Arrays.toString(machines));
// An async cloud gives its machines once the start has finished in the background.
for (int i = 0; i < 60 && machines.length == 0; i++) {
    Thread.sleep(500);
    machines = cloud.getAMInstances(2, id);
    System.out.println("machines: " + Arrays.toString(machines));
}
System.out.println("terminate: " + cloud.terminateAMIs(id));
Thread.sleep(1000);
System.out.println("status: " + cloud.getStatus());
/exit
