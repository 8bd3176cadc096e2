// The script host's part with TcpControl: connect to a line echo on this machine (port $TCP_PORT,
// default 7007; README says how to start it with socat), send a line, receive until the prompt,
// here the end of the echoed line, print what came back and disconnect.
import com.zentera.jipp.protocols.tcp.TcpControl;

int port = Integer.parseInt(System.getenv().getOrDefault("TCP_PORT", "7007"));
TcpControl tcp = new TcpControl();
System.out.println("connect: [" + tcp.connect("127.0.0.1", port, -1, -1, -1) + "]");
System.out.println("send: [" + tcp.send("hello from jipp\n") + "]");
tcp.m_nextPrompt = "\n";
tcp.m_timeout = 5000;
System.out.println("receive: [" + tcp.receive() + "]");
System.out.print("m_document: " + tcp.m_document);
System.out.println("m_receiveTerminationReason: " + tcp.m_receiveTerminationReason);
System.out.println("disconnect: [" + tcp.disconnect() + "]");
/exit
