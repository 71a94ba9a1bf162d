// Stand-in for the game's online score table, a server that can't be had: keeps what is posted in
// memory while it runs. Run: java stubs/ScoreServer.java [port]   (default 8077, localhost only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer
{
	record Entry(String nick, int score, int time, String date) { }

	static final List<Entry> entries = new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		s.createContext("/scores", ScoreServer::handle);
		s.start();
	}

	static synchronized void handle(HttpExchange x) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		int code = 200;

		if (x.getRequestMethod().equals("POST"))
		{
			// int score, int time, int level, int n, then n pairs of UTF name and value
			DataInputStream in = new DataInputStream(x.getRequestBody());
			int score = in.readInt(), time = in.readInt();
			in.readInt();
			Map<String, String> p = new HashMap<>();
			for (int n = in.readInt(); n > 0; n--)
				p.put(in.readUTF(), in.readUTF());
			String nick = p.get("nickname");
			if (nick == null || nick.isEmpty())
				code = 400;
			else
				entries.add(new Entry(nick, score, time, LocalDate.now().toString()));
		}
		else
		{
			// ?start=S&count=C&time=T: the scores of time T, highest first
			Map<String, Integer> q = new HashMap<>();
			for (String kv : x.getRequestURI().getQuery().split("&"))
				q.put(kv.split("=")[0], Integer.parseInt(kv.split("=")[1]));
			int time = q.get("time"), start = q.get("start");
			List<Entry> all = entries.stream().filter(e -> e.time == time).sorted(Comparator.comparingInt(e -> -e.score)).toList();
			List<Entry> page = all.subList(Math.min(start, all.size()), Math.min(start + q.get("count"), all.size()));
			o.writeUTF("Top scores");
			o.writeInt(start);
			o.writeInt(all.size());
			o.writeInt(time);
			o.writeInt(page.size());
			for (Entry e : page)
			{
				o.writeInt((int) all.stream().filter(f -> f.nick.equals(e.nick)).count());
				o.writeUTF(e.date);
				o.writeInt(e.score);
				o.writeUTF(e.nick);
			}
		}
		x.sendResponseHeaders(code, b.size() == 0 ? -1 : b.size());
		x.getResponseBody().write(b.toByteArray());
		x.close();
	}
}
