-- Version: 1
DELIMITER $$
DROP PROCEDURE IF EXISTS up_MatchingInitModule$$
CREATE PROCEDURE up_MatchingInitModule(IN p_module VARCHAR(64), IN p_node VARCHAR(255), IN p_url VARCHAR(255),
    IN p_internal_url VARCHAR(255), IN p_version BIGINT, IN p_name VARCHAR(255), IN p_location VARCHAR(64), IN p_is_blue TINYINT(1))
BEGIN
    IF p_is_blue THEN
        INSERT INTO server_route_mapping_blue (module, node, url, internal_url, version, name, location, status, is_enabled, last_update_date)
        VALUES (p_module, p_node, p_url, p_internal_url, p_version, p_name, p_location, 'ACTIVE', 1, NOW())
        ON DUPLICATE KEY UPDATE url = p_url, internal_url = p_internal_url, version = p_version, name = p_name,
            location = p_location, status = 'ACTIVE', last_update_date = NOW();
    ELSE
        INSERT INTO server_route_mapping (module, node, url, internal_url, version, name, location, status, is_enabled, last_update_date)
        VALUES (p_module, p_node, p_url, p_internal_url, p_version, p_name, p_location, 'ACTIVE', 1, NOW())
        ON DUPLICATE KEY UPDATE url = p_url, internal_url = p_internal_url, version = p_version, name = p_name,
            location = p_location, status = 'ACTIVE', last_update_date = NOW();
    END IF;
END$$
DROP PROCEDURE IF EXISTS up_MatchingKeepAliveModule$$
CREATE PROCEDURE up_MatchingKeepAliveModule(IN p_module VARCHAR(64), IN p_node VARCHAR(255), IN p_is_blue TINYINT(1))
BEGIN
    IF p_is_blue THEN
        UPDATE server_route_mapping_blue SET last_update_date = NOW() WHERE module = p_module AND node = p_node;
        SELECT is_enabled = 1 AND status = 'ACTIVE' AS is_active FROM server_route_mapping_blue WHERE module = p_module AND node = p_node;
    ELSE
        UPDATE server_route_mapping SET last_update_date = NOW() WHERE module = p_module AND node = p_node;
        SELECT is_enabled = 1 AND status = 'ACTIVE' AS is_active FROM server_route_mapping WHERE module = p_module AND node = p_node;
    END IF;
END$$
DROP PROCEDURE IF EXISTS up_MatchingDestroyModule$$
CREATE PROCEDURE up_MatchingDestroyModule(IN p_module VARCHAR(64), IN p_node VARCHAR(255), IN p_is_blue TINYINT(1))
BEGIN
    IF p_is_blue THEN
        DELETE FROM server_route_mapping_blue WHERE module = p_module AND node = p_node;
    ELSE
        DELETE FROM server_route_mapping WHERE module = p_module AND node = p_node;
    END IF;
END$$
DROP PROCEDURE IF EXISTS up_F27FListOpenMatchOdds$$
CREATE PROCEDURE up_F27FListOpenMatchOdds()
BEGIN
    SELECT market_id, event_id, event_name, sport_id, market_start_time, is_inplay, status, has_fancy
    FROM match_odds_market WHERE status = 'OPEN';
END$$
DROP PROCEDURE IF EXISTS up_F27FCreateMarket$$
CREATE PROCEDURE up_F27FCreateMarket(IN p_event_id BIGINT, IN p_bf_market_id BIGINT, IN p_name VARCHAR(255), IN p_section_id INT,
    IN p_runner_name VARCHAR(255), IN p_status VARCHAR(16), IN p_f27f_status VARCHAR(32), IN p_f27f_mstatus VARCHAR(32),
    IN p_min_bet DECIMAL(19,2), IN p_max_bet DECIMAL(19,2), IN p_game_type VARCHAR(64), IN p_remark VARCHAR(1024),
    IN p_is_inplay TINYINT(1), IN p_market_start_time DATETIME, IN p_rule VARCHAR(1024),
    IN p_back_price DECIMAL(19,2), IN p_back_size DECIMAL(19,2), IN p_lay_price DECIMAL(19,2), IN p_lay_size DECIMAL(19,2),
    IN p_runner_active TINYINT(1), IN p_handicap_back DECIMAL(19,2), IN p_handicap_lay DECIMAL(19,2))
BEGIN
    INSERT INTO f27f_market (event_id, bf_market_id, name, section_id, runner_name, status, f27f_status, f27f_mstatus,
        min_bet, max_bet, game_type, remark, is_inplay, market_start_time, rule,
        back_price, back_size, lay_price, lay_size, runner_active, handicap_back, handicap_lay)
    VALUES (p_event_id, p_bf_market_id, p_name, p_section_id, p_runner_name, p_status, p_f27f_status, p_f27f_mstatus,
        p_min_bet, p_max_bet, p_game_type, p_remark, p_is_inplay, p_market_start_time, p_rule,
        p_back_price, p_back_size, p_lay_price, p_lay_size, p_runner_active, p_handicap_back, p_handicap_lay)
    ON DUPLICATE KEY UPDATE name = p_name, runner_name = p_runner_name, status = p_status, f27f_status = p_f27f_status,
        f27f_mstatus = p_f27f_mstatus, min_bet = p_min_bet, max_bet = p_max_bet, game_type = p_game_type, remark = p_remark,
        is_inplay = p_is_inplay, market_start_time = p_market_start_time, rule = p_rule, back_price = p_back_price,
        back_size = p_back_size, lay_price = p_lay_price, lay_size = p_lay_size, runner_active = p_runner_active,
        handicap_back = p_handicap_back, handicap_lay = p_handicap_lay;
END$$
DROP PROCEDURE IF EXISTS up_F27FFindMarketId$$
CREATE PROCEDURE up_F27FFindMarketId(IN p_event_id BIGINT, IN p_bf_market_id BIGINT, IN p_section_id INT)
BEGIN
    SELECT id FROM f27f_market WHERE event_id = p_event_id AND bf_market_id = p_bf_market_id AND section_id = p_section_id;
END$$
DROP PROCEDURE IF EXISTS up_F27FListOpenFancyMarket$$
CREATE PROCEDURE up_F27FListOpenFancyMarket()
BEGIN
    SELECT id FROM f27f_market WHERE status <> 'CLOSED';
END$$
DROP PROCEDURE IF EXISTS up_F27FCloseFancyMarket$$
CREATE PROCEDURE up_F27FCloseFancyMarket(IN p_id BIGINT)
BEGIN
    UPDATE f27f_market SET status = 'CLOSED' WHERE id = p_id;
END$$
DROP PROCEDURE IF EXISTS up_F27FFindMarketIdByRefMarketIdAndSectionId$$
CREATE PROCEDURE up_F27FFindMarketIdByRefMarketIdAndSectionId(IN p_bf_market_id BIGINT, IN p_section_id INT)
BEGIN
    SELECT event_id, id AS market_id FROM f27f_market WHERE bf_market_id = p_bf_market_id AND section_id = p_section_id;
END$$
DROP PROCEDURE IF EXISTS up_F27FUpdateFancyResult$$
CREATE PROCEDURE up_F27FUpdateFancyResult(IN p_id BIGINT, IN p_bf_market_id BIGINT, IN p_event_id BIGINT, IN p_section_id INT,
    IN p_result VARCHAR(255))
BEGIN
    UPDATE f27f_market SET result = p_result
    WHERE id = p_id AND bf_market_id = p_bf_market_id AND event_id = p_event_id AND section_id = p_section_id;
END$$
DROP PROCEDURE IF EXISTS up_F27FInsertEndpointLog$$
CREATE PROCEDURE up_F27FInsertEndpointLog(IN p_name VARCHAR(64), IN p_ip_address VARCHAR(64), IN p_request TEXT,
    IN p_response TEXT, IN p_start_time BIGINT, IN p_end_time BIGINT)
BEGIN
    INSERT INTO f27f_endpoint_log (name, ip_address, request, response, start_time, end_time)
    VALUES (p_name, p_ip_address, p_request, p_response, p_start_time, p_end_time);
END$$
