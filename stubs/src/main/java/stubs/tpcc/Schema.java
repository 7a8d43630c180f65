// Stand-in for the TPC-C kit's table and stored-procedure scripts: the ten bmsql_* tables with
// the partition clause of the database mode, and one procedure per transaction.
package stubs.tpcc;

import java.util.ArrayList;
import java.util.List;

final class Schema {
    static final String[] TABLES = {"bmsql_config", "bmsql_warehouse", "bmsql_district", "bmsql_customer",
        "bmsql_history", "bmsql_new_order", "bmsql_oorder", "bmsql_order_line", "bmsql_item", "bmsql_stock"};

    private Schema() {}

    /**
     * Partition clause for a table keyed on warehouse column col (null: not keyed by warehouse, so
     * broadcast in the distributed modes). MYSQL mode gets none.
     */
    static String partitionClause(String mode, String col, int partitions) {
        switch (mode) {
            case "AUTO":
                if (col == null) {
                    return " BROADCAST";
                }
                return " PARTITION BY KEY(" + col + ")" + (partitions > 0 ? " PARTITIONS " + partitions : "");
            case "DRDS":
                return col == null ? " BROADCAST" : " dbpartition by hash(" + col + ")";
            default:
                return "";
        }
    }

    static List<String> createTables(String mode, int partitions, boolean ifNotExists) {
        String create = "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "");
        List<String> ddl = new ArrayList<>();
        ddl.add(create + "bmsql_config (cfg_name varchar(30) NOT NULL, cfg_value varchar(50),"
            + " PRIMARY KEY (cfg_name))" + partitionClause(mode, null, partitions));
        ddl.add(create + "bmsql_warehouse (w_id int NOT NULL, w_ytd decimal(12,2), w_tax decimal(4,4),"
            + " w_name varchar(10), w_street_1 varchar(20), w_street_2 varchar(20), w_city varchar(20),"
            + " w_state char(2), w_zip char(9), PRIMARY KEY (w_id))" + partitionClause(mode, "w_id", partitions));
        ddl.add(create + "bmsql_district (d_w_id int NOT NULL, d_id int NOT NULL, d_ytd decimal(12,2),"
            + " d_tax decimal(4,4), d_next_o_id int, d_name varchar(10), d_street_1 varchar(20),"
            + " d_street_2 varchar(20), d_city varchar(20), d_state char(2), d_zip char(9),"
            + " PRIMARY KEY (d_w_id, d_id))" + partitionClause(mode, "d_w_id", partitions));
        ddl.add(create + "bmsql_customer (c_w_id int NOT NULL, c_d_id int NOT NULL, c_id int NOT NULL,"
            + " c_discount decimal(4,4), c_credit char(2), c_last varchar(16), c_first varchar(16),"
            + " c_credit_lim decimal(12,2), c_balance decimal(12,2), c_ytd_payment decimal(12,2),"
            + " c_payment_cnt int, c_delivery_cnt int, c_street_1 varchar(20), c_street_2 varchar(20),"
            + " c_city varchar(20), c_state char(2), c_zip char(9), c_phone char(16), c_since timestamp NULL,"
            + " c_middle char(2), c_data varchar(500), PRIMARY KEY (c_w_id, c_d_id, c_id),"
            + " KEY bmsql_customer_idx1 (c_w_id, c_d_id, c_last, c_first))"
            + partitionClause(mode, "c_w_id", partitions));
        ddl.add(create + "bmsql_history (h_c_id int, h_c_d_id int, h_c_w_id int, h_d_id int, h_w_id int NOT NULL,"
            + " h_date timestamp NULL, h_amount decimal(6,2), h_data varchar(24), KEY bmsql_history_idx1 (h_w_id))"
            + partitionClause(mode, "h_w_id", partitions));
        ddl.add(create + "bmsql_new_order (no_w_id int NOT NULL, no_d_id int NOT NULL, no_o_id int NOT NULL,"
            + " PRIMARY KEY (no_w_id, no_d_id, no_o_id))" + partitionClause(mode, "no_w_id", partitions));
        ddl.add(create + "bmsql_oorder (o_w_id int NOT NULL, o_d_id int NOT NULL, o_id int NOT NULL, o_c_id int,"
            + " o_carrier_id int, o_ol_cnt int, o_all_local int, o_entry_d timestamp NULL,"
            + " PRIMARY KEY (o_w_id, o_d_id, o_id), UNIQUE KEY bmsql_oorder_idx1 (o_w_id, o_d_id, o_c_id, o_id))"
            + partitionClause(mode, "o_w_id", partitions));
        ddl.add(create + "bmsql_order_line (ol_w_id int NOT NULL, ol_d_id int NOT NULL, ol_o_id int NOT NULL,"
            + " ol_number int NOT NULL, ol_i_id int NOT NULL, ol_delivery_d timestamp NULL, ol_amount decimal(6,2),"
            + " ol_supply_w_id int, ol_quantity int, ol_dist_info char(24),"
            + " PRIMARY KEY (ol_w_id, ol_d_id, ol_o_id, ol_number))" + partitionClause(mode, "ol_w_id", partitions));
        ddl.add(create + "bmsql_item (i_id int NOT NULL, i_name varchar(24), i_price decimal(5,2),"
            + " i_data varchar(50), i_im_id int, PRIMARY KEY (i_id))" + partitionClause(mode, null, partitions));
        StringBuilder stock = new StringBuilder(create + "bmsql_stock (s_w_id int NOT NULL, s_i_id int NOT NULL,"
            + " s_quantity int, s_ytd int, s_order_cnt int, s_remote_cnt int, s_data varchar(50)");
        for (int d = 1; d <= 10; d++) {
            stock.append(String.format(", s_dist_%02d char(24)", d));
        }
        stock.append(", PRIMARY KEY (s_w_id, s_i_id))").append(partitionClause(mode, "s_w_id", partitions));
        ddl.add(stock.toString());
        return ddl;
    }

    static final String[] PROCEDURES = {"bmsql_proc_new_order", "bmsql_proc_payment", "bmsql_proc_order_status",
        "bmsql_proc_delivery", "bmsql_proc_stock_level"};

    /** i-th element (1-based) of a comma separated list of integers. */
    private static String nth(String list) {
        return "CAST(SUBSTRING_INDEX(SUBSTRING_INDEX(" + list + ", ',', i), ',', -1) AS SIGNED)";
    }

    private static String distCase() {
        StringBuilder sb = new StringBuilder("CASE p_d_id");
        for (int d = 1; d <= 10; d++) {
            sb.append(String.format(" WHEN %d THEN s_dist_%02d", d, d));
        }
        return sb.append(" END").toString();
    }

    /** CREATE PROCEDURE statements; each works inside the caller's transaction (no COMMIT). */
    static List<String> procedures() {
        List<String> p = new ArrayList<>();
        p.add("CREATE PROCEDURE bmsql_proc_new_order(IN p_w_id INT, IN p_d_id INT, IN p_c_id INT,"
            + " IN p_ol_cnt INT, IN p_all_local INT, IN p_items VARCHAR(400), IN p_supply VARCHAR(400),"
            + " IN p_qty VARCHAR(400))\n"
            + "BEGIN\n"
            + " DECLARE v_w_tax, v_d_tax, v_disc DECIMAL(4,4);\n"
            + " DECLARE v_o_id, v_i_id, v_sw, v_q, v_sq INT;\n"
            + " DECLARE i INT DEFAULT 1;\n"
            + " DECLARE v_price DECIMAL(5,2);\n"
            + " DECLARE v_dist CHAR(24);\n"
            + " DECLARE v_total DECIMAL(12,2) DEFAULT 0;\n"
            + " SELECT w_tax INTO v_w_tax FROM bmsql_warehouse WHERE w_id = p_w_id;\n"
            + " SELECT d_tax, d_next_o_id INTO v_d_tax, v_o_id FROM bmsql_district"
            + " WHERE d_w_id = p_w_id AND d_id = p_d_id FOR UPDATE;\n"
            + " UPDATE bmsql_district SET d_next_o_id = d_next_o_id + 1 WHERE d_w_id = p_w_id AND d_id = p_d_id;\n"
            + " SELECT c_discount INTO v_disc FROM bmsql_customer"
            + " WHERE c_w_id = p_w_id AND c_d_id = p_d_id AND c_id = p_c_id;\n"
            + " INSERT INTO bmsql_oorder (o_w_id, o_d_id, o_id, o_c_id, o_carrier_id, o_ol_cnt, o_all_local, o_entry_d)"
            + " VALUES (p_w_id, p_d_id, v_o_id, p_c_id, NULL, p_ol_cnt, p_all_local, NOW());\n"
            + " INSERT INTO bmsql_new_order (no_w_id, no_d_id, no_o_id) VALUES (p_w_id, p_d_id, v_o_id);\n"
            + " WHILE i <= p_ol_cnt DO\n"
            + "  SET v_i_id = " + nth("p_items") + ", v_sw = " + nth("p_supply") + ", v_q = " + nth("p_qty") + ";\n"
            + "  SET v_price = NULL;\n"
            + "  SELECT i_price INTO v_price FROM bmsql_item WHERE i_id = v_i_id;\n"
            + "  IF v_price IS NULL THEN\n"
            + "   SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'Item number is not valid';\n"
            + "  END IF;\n"
            + "  SELECT s_quantity, " + distCase() + " INTO v_sq, v_dist FROM bmsql_stock"
            + " WHERE s_w_id = v_sw AND s_i_id = v_i_id FOR UPDATE;\n"
            + "  IF v_sq >= v_q + 10 THEN SET v_sq = v_sq - v_q; ELSE SET v_sq = v_sq - v_q + 91; END IF;\n"
            + "  UPDATE bmsql_stock SET s_quantity = v_sq, s_ytd = s_ytd + v_q, s_order_cnt = s_order_cnt + 1,"
            + " s_remote_cnt = s_remote_cnt + IF(v_sw = p_w_id, 0, 1) WHERE s_w_id = v_sw AND s_i_id = v_i_id;\n"
            + "  INSERT INTO bmsql_order_line (ol_w_id, ol_d_id, ol_o_id, ol_number, ol_i_id, ol_delivery_d,"
            + " ol_amount, ol_supply_w_id, ol_quantity, ol_dist_info)"
            + " VALUES (p_w_id, p_d_id, v_o_id, i, v_i_id, NULL, v_q * v_price, v_sw, v_q, v_dist);\n"
            + "  SET v_total = v_total + v_q * v_price;\n"
            + "  SET i = i + 1;\n"
            + " END WHILE;\n"
            + " SELECT v_o_id AS o_id, v_total * (1 - v_disc) * (1 + v_w_tax + v_d_tax) AS total;\n"
            + "END");
        p.add("CREATE PROCEDURE bmsql_proc_payment(IN p_w_id INT, IN p_d_id INT, IN p_c_w_id INT, IN p_c_d_id INT,"
            + " IN p_c_id INT, IN p_c_last VARCHAR(16), IN p_amount DECIMAL(6,2))\n"
            + "BEGIN\n"
            + " DECLARE v_c_id INT DEFAULT p_c_id;\n"
            + " DECLARE v_n, v_off INT;\n"
            + " DECLARE v_w_name, v_d_name VARCHAR(10);\n"
            + " DECLARE v_credit CHAR(2);\n"
            + " UPDATE bmsql_warehouse SET w_ytd = w_ytd + p_amount WHERE w_id = p_w_id;\n"
            + " SELECT w_name INTO v_w_name FROM bmsql_warehouse WHERE w_id = p_w_id;\n"
            + " UPDATE bmsql_district SET d_ytd = d_ytd + p_amount WHERE d_w_id = p_w_id AND d_id = p_d_id;\n"
            + " SELECT d_name INTO v_d_name FROM bmsql_district WHERE d_w_id = p_w_id AND d_id = p_d_id;\n"
            + " IF v_c_id = 0 THEN\n"
            + "  SELECT COUNT(*) INTO v_n FROM bmsql_customer"
            + " WHERE c_w_id = p_c_w_id AND c_d_id = p_c_d_id AND c_last = p_c_last;\n"
            + "  SET v_off = (v_n - 1) DIV 2;\n"
            + "  SELECT c_id INTO v_c_id FROM bmsql_customer WHERE c_w_id = p_c_w_id AND c_d_id = p_c_d_id"
            + " AND c_last = p_c_last ORDER BY c_first LIMIT v_off, 1;\n"
            + " END IF;\n"
            + " SELECT c_credit INTO v_credit FROM bmsql_customer"
            + " WHERE c_w_id = p_c_w_id AND c_d_id = p_c_d_id AND c_id = v_c_id FOR UPDATE;\n"
            + " UPDATE bmsql_customer SET c_balance = c_balance - p_amount, c_ytd_payment = c_ytd_payment + p_amount,"
            + " c_payment_cnt = c_payment_cnt + 1,"
            + " c_data = IF(v_credit = 'BC', LEFT(CONCAT_WS(' ', v_c_id, p_c_d_id, p_c_w_id, p_d_id, p_w_id,"
            + " p_amount, c_data), 500), c_data)"
            + " WHERE c_w_id = p_c_w_id AND c_d_id = p_c_d_id AND c_id = v_c_id;\n"
            + " INSERT INTO bmsql_history (h_c_id, h_c_d_id, h_c_w_id, h_d_id, h_w_id, h_date, h_amount, h_data)"
            + " VALUES (v_c_id, p_c_d_id, p_c_w_id, p_d_id, p_w_id, NOW(), p_amount,"
            + " CONCAT(v_w_name, '    ', v_d_name));\n"
            + " SELECT v_c_id AS c_id;\n"
            + "END");
        p.add("CREATE PROCEDURE bmsql_proc_order_status(IN p_w_id INT, IN p_d_id INT, IN p_c_id INT,"
            + " IN p_c_last VARCHAR(16))\n"
            + "BEGIN\n"
            + " DECLARE v_c_id INT DEFAULT p_c_id;\n"
            + " DECLARE v_n, v_off, v_o_id INT;\n"
            + " IF v_c_id = 0 THEN\n"
            + "  SELECT COUNT(*) INTO v_n FROM bmsql_customer"
            + " WHERE c_w_id = p_w_id AND c_d_id = p_d_id AND c_last = p_c_last;\n"
            + "  SET v_off = (v_n - 1) DIV 2;\n"
            + "  SELECT c_id INTO v_c_id FROM bmsql_customer WHERE c_w_id = p_w_id AND c_d_id = p_d_id"
            + " AND c_last = p_c_last ORDER BY c_first LIMIT v_off, 1;\n"
            + " END IF;\n"
            + " SELECT MAX(o_id) INTO v_o_id FROM bmsql_oorder"
            + " WHERE o_w_id = p_w_id AND o_d_id = p_d_id AND o_c_id = v_c_id;\n"
            + " SELECT c.c_balance, c.c_first, c.c_middle, c.c_last, o.o_entry_d, o.o_carrier_id,"
            + " ol.ol_i_id, ol.ol_supply_w_id, ol.ol_quantity, ol.ol_amount, ol.ol_delivery_d"
            + " FROM bmsql_customer c LEFT JOIN bmsql_oorder o ON o.o_w_id = c.c_w_id AND o.o_d_id = c.c_d_id"
            + " AND o.o_id = v_o_id LEFT JOIN bmsql_order_line ol ON ol.ol_w_id = o.o_w_id AND ol.ol_d_id = o.o_d_id"
            + " AND ol.ol_o_id = o.o_id WHERE c.c_w_id = p_w_id AND c.c_d_id = p_d_id AND c.c_id = v_c_id;\n"
            + "END");
        p.add("CREATE PROCEDURE bmsql_proc_delivery(IN p_w_id INT, IN p_carrier INT)\n"
            + "BEGIN\n"
            + " DECLARE v_d INT DEFAULT 1;\n"
            + " DECLARE v_o_id, v_c_id, v_done INT DEFAULT 0;\n"
            + " DECLARE v_sum DECIMAL(12,2);\n"
            + " WHILE v_d <= 10 DO\n"
            + "  SET v_o_id = NULL;\n"
            + "  SELECT no_o_id INTO v_o_id FROM bmsql_new_order WHERE no_w_id = p_w_id AND no_d_id = v_d"
            + " ORDER BY no_o_id LIMIT 1 FOR UPDATE;\n"
            + "  IF v_o_id IS NOT NULL THEN\n"
            + "   DELETE FROM bmsql_new_order WHERE no_w_id = p_w_id AND no_d_id = v_d AND no_o_id = v_o_id;\n"
            + "   IF ROW_COUNT() = 1 THEN\n"
            + "    UPDATE bmsql_oorder SET o_carrier_id = p_carrier WHERE o_w_id = p_w_id AND o_d_id = v_d"
            + " AND o_id = v_o_id;\n"
            + "    SELECT o_c_id INTO v_c_id FROM bmsql_oorder WHERE o_w_id = p_w_id AND o_d_id = v_d AND o_id = v_o_id;\n"
            + "    UPDATE bmsql_order_line SET ol_delivery_d = NOW() WHERE ol_w_id = p_w_id AND ol_d_id = v_d"
            + " AND ol_o_id = v_o_id;\n"
            + "    SELECT SUM(ol_amount) INTO v_sum FROM bmsql_order_line WHERE ol_w_id = p_w_id AND ol_d_id = v_d"
            + " AND ol_o_id = v_o_id;\n"
            + "    UPDATE bmsql_customer SET c_balance = c_balance + v_sum, c_delivery_cnt = c_delivery_cnt + 1"
            + " WHERE c_w_id = p_w_id AND c_d_id = v_d AND c_id = v_c_id;\n"
            + "    SET v_done = v_done + 1;\n"
            + "   END IF;\n"
            + "  END IF;\n"
            + "  SET v_d = v_d + 1;\n"
            + " END WHILE;\n"
            + " SELECT v_done AS delivered;\n"
            + "END");
        p.add("CREATE PROCEDURE bmsql_proc_stock_level(IN p_w_id INT, IN p_d_id INT, IN p_threshold INT)\n"
            + "BEGIN\n"
            + " DECLARE v_next INT;\n"
            + " SELECT d_next_o_id INTO v_next FROM bmsql_district WHERE d_w_id = p_w_id AND d_id = p_d_id;\n"
            + " SELECT COUNT(DISTINCT s_i_id) AS low_stock FROM bmsql_order_line JOIN bmsql_stock"
            + " ON s_w_id = ol_w_id AND s_i_id = ol_i_id WHERE ol_w_id = p_w_id AND ol_d_id = p_d_id"
            + " AND ol_o_id >= v_next - 20 AND ol_o_id < v_next AND s_quantity < p_threshold;\n"
            + "END");
        return p;
    }
}
