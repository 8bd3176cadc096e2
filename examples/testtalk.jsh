// A host's part on TestTalk: two message handlers on loopback exchange an AssociativeArrayC message.
import com.zentera.util.datastructures.AssociativeArrayC;
import com.zentera.util.testtalk.*;

SyncNetKernelMessageHandler receiver = new SyncNetKernelMessageHandler("receiver");
receiver.init();
NetKernelMessageHandlerEx sender = new NetKernelMessageHandlerEx("sender",
    m -> System.out.println("sender got: " + m.ToString()));
sender.init();
AssociativeArrayC msg = new AssociativeArrayC();
msg.AddCouple("COMMAND", "hello");
sender.sendMessage(msg, receiver.whoAmI(), 0);
System.out.println("receiver got: " + receiver.getMessage().ToString());
/exit
