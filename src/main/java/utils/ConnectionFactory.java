/*
 * Writes one JocsInterfaceRetransmission record as a row of jocs_interface_retransmission. Each
 * call reads /jdbc.properties from the classpath and opens a new DriverManager connection from its
 * url, user and password. It then binds all fifteen values in column order and closes everything
 * through try-with-resources.
 */
package utils;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConnectionFactory {

	/**
	 * The fifteen placeholders are filled by position in addMsg, so a column added or moved here
	 * needs the same change to the setter indexes below. The column is spelled methord, like the
	 * record's field.
	 */
	private static final String INSERT_SQL = "INSERT INTO jocs_interface_retransmission (log_type, flag, methord, "
			+ "type, charset, ver, content, retran_type, retran_status, retran_code, retran_reason, return_result, "
			+ "return_desc, sender, retran_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * One logger for each instance, named after the runtime class.
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	/** Stores the record as one row of the retransmission table; a failure is logged, not thrown. */
	public void addMsg(JocsInterfaceRetransmission ret) {
		// Read again on every call, so changes to the file show up on the next insert. If the
		// resource is absent, in is null and load throws; the outer catch logs that.
		try (InputStream in = ConnectionFactory.class.getResourceAsStream("/jdbc.properties")) {
			Properties props = new Properties();
			props.load(in);
			try (Connection conn = DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"),
					props.getProperty("password")); PreparedStatement ps = conn.prepareStatement(INSERT_SQL)) {
				ps.setString(1, ret.getLogType());
				ps.setString(2, ret.getFlag());
				ps.setString(3, ret.getMethord());
				ps.setString(4, ret.getType());
				ps.setString(5, ret.getCharset());
				ps.setString(6, ret.getVer());
				ps.setString(7, ret.getContent());
				ps.setString(8, ret.getRetranType());
				ps.setString(9, ret.getRetranStatus());
				ps.setString(10, ret.getRetranCode());
				ps.setString(11, ret.getRetranReason());
				ps.setString(12, ret.getReturnResult());
				ps.setString(13, ret.getReturnDesc());
				ps.setString(14, ret.getSender());
				// retranTime must be set first, because a null Date throws here and the row is
				// dropped, with only the log entry to show it.
				ps.setTimestamp(15, new Timestamp(ret.getRetranTime().getTime()));
				// Nothing commits the row explicitly, so storing it relies on the JDBC default of
				// auto-commit for a new connection.
				ps.executeUpdate();
			}
		} catch (Exception e) {
			// Every failure ends here, including a bad config, SQL errors and null fields, and the
			// caller gets no signal that the row was not written.
			logger.error("ConnectionFactory addMsg failed: " + e.getMessage(), e);
		}
	}
}
