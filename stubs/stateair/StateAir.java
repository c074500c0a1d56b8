// Stand-in for the U.S. State Department's air-quality site, which these machines can't reach.
// Run from the project folder: java stubs/stateair/StateAir.java PORT
// It serves GET /mobile/post/1/<N>.html for city N from readings.csv beside this file
// (lines N,City,time,AQI, oldest first), in the form that MainActivity reads.
package stateair;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class StateAir {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/mobile/post/1/", exchange -> {
            String city = exchange.getRequestURI().getPath().replaceAll(".*/|\\.html$", "");
            List<String[]> rows = new ArrayList<>();
            for (String line : Files.readAllLines(Path.of("stubs/stateair/readings.csv"))) {
                if (line.startsWith(city + ",")) rows.add(line.split(",", -1));
            }
            byte[] page = rows.isEmpty() ? new byte[0] : page(rows).getBytes();
            exchange.sendResponseHeaders(rows.isEmpty() ? 404 : 200, rows.isEmpty() ? -1 : page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    static String page(List<String[]> rows) {
        String[] newest = rows.get(rows.size() - 1);
        StringBuilder hours = new StringBuilder();
        int sum = 0, count = 0;
        for (String[] row : rows) hours.append("\\\"").append(row[2]).append(' ').append(row[3]).append("\\\"  ");
        for (int i = rows.size() - 1; i >= 0 && count < 24; i--) {
            if (!rows.get(i)[3].isEmpty()) {
                sum += Integer.parseInt(rows.get(i)[3]);
                count++;
            }
        }
        return "<html><body><h2>" + newest[1] + " </h2><p>Most recent at " + newest[2] + "</p><p class=\"aqi\">"
                + (newest[3].isEmpty() ? "No Data" : newest[3]) + "</p><p>The 24-hour average was <b class=\"aqi\"> "
                + (count == 0 ? "No Data" : "" + Math.round((double) sum / count)) + "</b></p><p>Hourly data</p>"
                + "<p class=\"data\">" + hours + "</p></body></html>";
    }
}
