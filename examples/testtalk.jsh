// A host's part on TestTalk: two message handlers on loopback exchange AssociativeArrayC messages.
import com.zentera.util.datastructures.AssociativeArrayC;
import com.zentera.util.testtalk.*;
import java.util.concurrent.*;

SyncNetKernelMessageHandler receiver = new SyncNetKernelMessageHandler("receiver");
receiver.init();
CountDownLatch answered = new CountDownLatch(1);
NetKernelMessageHandlerEx sender = new NetKernelMessageHandlerEx("sender",
    m -> { System.out.println("sender got: " + m.ToString()); answered.countDown(); });
sender.init();
AssociativeArrayC msg = new AssociativeArrayC();
msg.AddCouple("COMMAND", "hello");
sender.sendMessage(msg, receiver.whoAmI(), 0);
System.out.println("receiver got: " + receiver.getMessage().ToString());
AssociativeArrayC reply = new AssociativeArrayC();
reply.AddCouple("COMMAND", "hello back");
receiver.sendMessage(reply, sender.whoAmI(), 0);
answered.await(10, TimeUnit.SECONDS);
/exit
