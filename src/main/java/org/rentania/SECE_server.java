/*
 * Takes a JSON device record from the request body, stores it in SECE.devices as an insert or a
 * delete, and answers with an HTML table of every active device. doGet first appends the client's
 * address, port and content length to a log file. It then overwrites a JSON file with the body and
 * parses it back from that file. Next it compares the record's ServiceState with whether an active
 * row of that ServiceName already exists. doPost delegates to doGet, so both verbs behave the
 * same.
 */
package org.rentania;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@WebServlet(name="SECE_server", urlPatterns={"/sece_server"})
public class SECE_server extends HttpServlet {
	private static final long serialVersionUID = 1L;

	// Synchronized because every request rewrites and rereads the same JSON file; two requests
	// running at once could otherwise parse each other's body.
	protected synchronized void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
		File jsonfile=new File ("C:\\Users\\alex\\AIS\\SECE\\data12345.json");
		File securityfile=new File("C:\\Users\\alex\\AIS\\SECE\\securitydata.txt");
		// The true flag opens in append mode, so each request adds one block to the log.
		FileWriter fwsec=new FileWriter(securityfile,true);
		fwsec.write("\nRemote Address : "+request.getRemoteAddr());
		fwsec.write("\nRemote Port : "+request.getRemotePort());
		fwsec.write("\nContent Length : "+request.getContentLength());
		fwsec.write("\n-------------------------------------------");
		fwsec.close();
		// Opened without append, so the file is truncated and holds only this request's body.
		FileWriter fw= new FileWriter(jsonfile);
		PrintWriter out = response.getWriter();
		String thisLine;
		BufferedReader br= request.getReader();
		// readLine drops line terminators, so the lines are joined with no separator before
		// parsing.
		while((thisLine = br.readLine())!= null){
			fw.write(thisLine);
			System.out.println("DEBUG : DATA-------->"+thisLine);

		}
		fw.close();
		JSONParser parser = new JSONParser();
		ContainerFactory containerFactory = new ContainerFactory()
		{
			@SuppressWarnings("rawtypes")
			public List creatArrayContainer() {
				return new LinkedList();
			}
			@SuppressWarnings("rawtypes")
			public Map createObjectContainer() {
				// LinkedHashMap keeps JSON object keys in the order they appear in the body.
				return new LinkedHashMap();
			}


		};
		List<String> ResultArray=new ArrayList<>();
		Connection connect = null;
		try{
			PreparedStatement preparedStatement = null;
			String query;
			Class.forName("com.mysql.jdbc.Driver");
			// Setup the connection with the DB
			connect = DriverManager
					.getConnection("jdbc:mysql://localhost/SECE?"
							+ "user=root&password=DB_PASSWORD");


			// An empty body leaves the file at length 0, which skips the database update but still
			// renders the table.
			if (jsonfile.length() != 0)
			{
				Map json;
				try (FileReader fr=new FileReader(jsonfile)) {
					json=(Map) parser.parse(fr, containerFactory);
				}


				// The order fixes the indices used below (0 is ServiceName, 5 is ServiceState) and
				// matches the INSERT column order. A missing key makes json.get return null, and
				// toString then throws NullPointerException out of doGet.
				for (String column : new String[] {"ServiceName", "ServiceType", "ServiceIP", "HostName", "PORT", "ServiceState"})
					ResultArray.add(json.get(column).toString());

				/* Column names
				ServiceName
				ServiceType
				ServiceIP
				HostName
				PORT
				ServiceState
				 * */

				// Check if it is an Insert or Delete
				Boolean deviceDelete=false;
				System.out.println("DEBUG : VAlue of  ResultArray.get(5) :"+ResultArray.get(5));
				// Only a state of "0" marks a delete request; any other value is handled as an
				// insert.
				if (ResultArray.get(5).equalsIgnoreCase("0")) 
					deviceDelete=true;

				// Only rows in state '1' count as existing.
				query="select ServiceName from SECE.devices where devices.ServiceName = ? "
						+ " and devices.ServiceState = '1'";
				PreparedStatement ps = connect.prepareStatement(query) ;
				ps.setString(1, ResultArray.get(0));
				ResultSet ifexists = ps.executeQuery();
				System.out.println("DEBUG : VAlue of  deviceDelete :"+deviceDelete);
				Boolean booexists=ifexists.next();
				System.out.println("DEBUG : VAlue of  ifexists.next() :"+booexists);
				// A non-delete with no active row is inserted, and a delete with an active row is
				// deleted. An insert of a name that is already active, or a delete of an inactive
				// name, falls through to the ignore branch.
				if (deviceDelete==false&&booexists==false ) // Doesn't exist
				{
					preparedStatement = connect
							.prepareStatement("INSERT  SECE.devices values (?, ?, ?, ?, ?, ?);");
					// Binds parameters 1 to 6 from ResultArray, so the table's column order must
					// match the list order.
					for (int i=0;i<6;i++)
						preparedStatement.setString(i+1, ResultArray.get(i));
					Integer rows=preparedStatement.executeUpdate();
					System.out.println("DEBUG : Insertng into Database. No of rows : "+ rows);
			   	
					}else if (booexists==true&&deviceDelete==true )
					{
						
						// This removes every row with that ServiceName, whatever its state.
						preparedStatement = connect.prepareStatement("DELETE FROM SECE.devices WHERE  devices.ServiceName = ?");
						preparedStatement.setString(1, ResultArray.get(0));
						
						Integer rows=preparedStatement.executeUpdate();
						System.out.println("DEBUG : Deleting from Database. No of rows : "+ rows);
					}else
					{
						System.out.println("DEBUG : Duplicate entry. Ignoring.");
					}

			}

			String bufferpool = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n"+
					"<HTML>\n"+
					"<HEAD><TITLE>Available Devices-SECE</TITLE></HEAD>\n"+
					"<BODY>\n"+
					"<table border=\"1\" CELLPADDING=\"2\" CELLSPACING=\"2\" WIDTH=\"100%\">\n"+
					"<tr>\n"+
					"<td WIDTH=\"40%\">ServiceName</td>\n"+
					"<td WIDTH=\"20%\">ServiceIP</td>\n"+
					"<td WIDTH=\"20%\">HostName</td>\n"+
					"<td WIDTH=\"10%\">PORT</td>\n"+
					"<td WIDTH=\"10%\">ServiceState</td>\n"+
					"</tr>\n";

			query="select ServiceName, ServiceType,ServiceIP,HostName, PORT, ServiceState from SECE.devices where devices.ServiceState = ? ";


			PreparedStatement ps = connect.prepareStatement(query);

			// The listing shows only rows whose ServiceState is "1".
			ps.setString(1, "1");
			ResultSet rs = ps.executeQuery();


			out.println(bufferpool);

			while( rs.next() ) {
				String servicestate;
				if ("1".equals(rs.getString("ServiceState")))
					servicestate="ADD";

				else 
					servicestate="DROP";
				// Values come from client-submitted JSON, so each one is escaped before it is
				// placed in the HTML.
				bufferpool="<tr>\n"+
						"<td WIDTH=\"40%\">"+escapeHtml(rs.getString("ServiceName"))+"</td>\n"+
						"<td WIDTH=\"20%\">"+escapeHtml(rs.getString("ServiceIP"))+"</td>\n"+
						"<td WIDTH=\"20%\">"+escapeHtml(rs.getString("HostName"))+"</td>\n"+
						"<td WIDTH=\"10%\">"+escapeHtml(rs.getString("PORT"))+"</td>\n"+
						"<td WIDTH=\"10%\">"+servicestate+"</td>\n"+
						"</tr>\n";

				out.println(bufferpool);
			}
			bufferpool="</table>\n"+
					"</BODY></HTML>";
			out.println(bufferpool);


		}catch(ParseException pe){
			// The exception text is written into the response after any HTML already sent.
			out.println(pe);
		} 
	catch (ClassNotFoundException e) {
		out.println(e);
	} catch (SQLException e) {
		out.println(e);
	} finally {
		// The finally block closes the connection on both success and failure.
		if (connect != null)
			try { connect.close(); } catch (SQLException e) { out.println(e); }
	}


}protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	doGet(request, response);
}

// String.valueOf turns a null column into the text "null". For example, a<b&c becomes
// a&lt;b&amp;c.
private static String escapeHtml(String value) {
	String s = String.valueOf(value);
	StringBuilder sb = new StringBuilder(s.length());
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
		}
	}
	return sb.toString();
}
}
