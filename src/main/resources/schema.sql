CREATE DATABASE IF NOT EXISTS jocs;
CREATE TABLE IF NOT EXISTS jocs.jocs_interface_retransmission (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	log_type VARCHAR(8),
	flag VARCHAR(32),
	methord VARCHAR(128),
	type VARCHAR(16),
	charset VARCHAR(16),
	ver VARCHAR(8),
	content TEXT,
	retran_type VARCHAR(8),
	retran_status VARCHAR(8),
	retran_code VARCHAR(32),
	retran_reason VARCHAR(512),
	return_result VARCHAR(32),
	return_desc VARCHAR(512),
	sender VARCHAR(8),
	retran_time DATETIME(3)
);
