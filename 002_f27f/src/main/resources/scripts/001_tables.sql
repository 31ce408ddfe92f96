-- Version: 1
CREATE TABLE IF NOT EXISTS server_route_mapping (
    module VARCHAR(64) NOT NULL,
    node VARCHAR(255) NOT NULL,
    url VARCHAR(255) NOT NULL,
    internal_url VARCHAR(255),
    version BIGINT NOT NULL,
    name VARCHAR(255),
    location VARCHAR(64) NOT NULL DEFAULT 'UNKNOWN',
    status VARCHAR(16) NOT NULL DEFAULT 'ACTIVE',
    is_enabled TINYINT(1) NOT NULL DEFAULT 1,
    last_update_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (module, node)
);
CREATE TABLE IF NOT EXISTS server_route_mapping_blue LIKE server_route_mapping;
CREATE TABLE IF NOT EXISTS match_odds_market (
    market_id BIGINT NOT NULL PRIMARY KEY,
    event_id BIGINT NOT NULL,
    event_name VARCHAR(255),
    sport_id BIGINT NOT NULL,
    market_start_time DATETIME NOT NULL,
    is_inplay TINYINT(1) NOT NULL DEFAULT 0,
    status VARCHAR(16) NOT NULL DEFAULT 'OPEN',
    has_fancy TINYINT(1) NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS f27f_market (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    event_id BIGINT NOT NULL,
    bf_market_id BIGINT NOT NULL,
    name VARCHAR(255),
    section_id INT NOT NULL,
    runner_name VARCHAR(255),
    status VARCHAR(16),
    f27f_status VARCHAR(32),
    f27f_mstatus VARCHAR(32),
    min_bet DECIMAL(19,2),
    max_bet DECIMAL(19,2),
    game_type VARCHAR(64),
    remark VARCHAR(1024),
    is_inplay TINYINT(1),
    market_start_time DATETIME,
    rule VARCHAR(1024),
    back_price DECIMAL(19,2),
    back_size DECIMAL(19,2),
    lay_price DECIMAL(19,2),
    lay_size DECIMAL(19,2),
    runner_active TINYINT(1),
    handicap_back DECIMAL(19,2),
    handicap_lay DECIMAL(19,2),
    result VARCHAR(255),
    update_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    UNIQUE KEY uk_f27f_market (event_id, bf_market_id, section_id)
);
CREATE TABLE IF NOT EXISTS f27f_endpoint_log (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64) NOT NULL,
    ip_address VARCHAR(64),
    request TEXT,
    response TEXT,
    start_time BIGINT NOT NULL,
    end_time BIGINT NOT NULL
);
