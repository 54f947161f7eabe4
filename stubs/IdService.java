// Stand-in for an instance of the id service that VCAP_CUSTOM_SERVICES points at (a server we
// cannot have). Run as: java stubs/IdService.java <port> <line>...
// It sends every connection the given lines, one a line, then closes that connection.
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class IdService {
    public static void main(String args[]) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            for (; ; ) {
                try (Socket incoming = server.accept()) {
                    PrintWriter out = new PrintWriter(incoming.getOutputStream(), true/* autoFlush */);
                    for (int i = 1; i < args.length; i++) {
                        out.println(args[i]);
                    }
                }
            }
        }
    }
}
