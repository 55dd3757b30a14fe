/*
 * Defines the on-device SQLite cache through SQLiteOpenHelper. onCreate builds every table from
 * scratch, and onUpgrade drops each of them and calls onCreate again, so any schema version change
 * discards all cached rows instead of migrating them. Many tables declare ON CONFLICT REPLACE on a
 * key or UNIQUE set, which turns a plain insert of an existing key into an overwrite; tables
 * without such a clause reject duplicate keys with the default abort. The two methods must name
 * the same tables, because CREATE TABLE here has no IF NOT EXISTS.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MarketplaceCacheHelper extends SQLiteOpenHelper {

    public MarketplaceCacheHelper(final Context context) {
        // Raising 171 is what triggers onUpgrade and therefore the full wipe. Lowering it reaches
        // SQLiteOpenHelper's default onDowngrade, which throws because it is not overridden here.
        super(context, "yop_cache.db", null, 171);
    }

    /**
     * Runs once, when the database file has no schema yet. The statements run in order inside the
     * helper's transaction, so a failing statement leaves no partial schema.
     */
    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        // _id is INTEGER PRIMARY KEY with no conflict clause, so inserting an existing id fails
        // and the row must be updated or removed first. The same holds for users, bids, items and
        // conversations below.
        sqLiteDatabase.execSQL("CREATE TABLE sell_categories (_id INTEGER PRIMARY KEY,"
                + "name TEXT NOT NULL, image_url TEXT NOT NULL, list_order INTEGER NOT NULL"
                + ");");

        // Only username is required; every other user column is nullable, so a partial user
        // payload can still be stored.
        sqLiteDatabase.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY,"
                + "username TEXT NOT NULL, first TEXT, last TEXT, location TEXT, lat REAL, lon REAL, accuracy INTEGER,"
                + " photo TEXT, email TEXT, mobile TEXT, gender TEXT, created TEXT"
                + ", positive INTEGER, neutral INTEGER, negative INTEGER"
                + ", followers INTEGER, following INTEGER"
                + ", verified INTEGER, verified_fb INTEGER, verified_gplus INTEGER, verified_phone INTEGER"
                + ", is_following INTEGER"
                + ", item_active_count INTEGER, item_sold_count INTEGER"
                + ", blocked INTEGER, referral_code TEXT, birthday TEXT"
                + ",source_id TEXT"
                + ",identification_number TEXT"
                + ",managed INTEGER"
                + ",purchases_count INTEGER"
                + ",active_sell_count INTEGER"
                + ",ended_sell_count INTEGER"
                + ",item_ended_count INTEGER"
                + ",reply_speed INTEGER"
                + ",address_count INTEGER"
                + ",about TEXT"
                + ",cover_image TEXT"
                + ",cpf TEXT"
                + ",reputation INTEGER"
                + ", has_credit_cards INTEGER"
                + ");");

        // ON CONFLICT REPLACE on the key means reinserting a chat with a known _id deletes the old
        // row and stores the new one, so refetched messages overwrite rather than duplicate.
        sqLiteDatabase.execSQL("CREATE TABLE chats ("
                + "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + "message TEXT, date TEXT NOT NULL, type TEXT NOT NULL,"
                + " conversation_id INTEGER NOT NULL, bid_id INTEGER, user_id INTEGER NOT NULL"
                + ", view_type TEXT, action TEXT, extras TEXT, receiver_read INTEGER"
                + ");");

        // price is NOT NULL, so a bid row cannot be stored without it.
        sqLiteDatabase.execSQL("CREATE TABLE bids (_id INTEGER PRIMARY KEY,"
                + "price REAL NOT NULL, user_id INTEGER, item_id INTEGER, image_url TEXT,"
                + " variant_hash TEXT,"
                + " promotion_name TEXT, promotion_discount REAL, status TEXT, ready_to_rate_date TEXT"
                + ", max_days_to_rate INTEGER, pretty_price TEXT, date TEXT"
                + ", ongoing_negotiation INTEGER"
                + ");");

        // Ratings, like chats, are upserted by _id.
        sqLiteDatabase.execSQL("CREATE TABLE ratings (_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + "comment TEXT, date TEXT, role TEXT, from_user_id INTEGER, user_id INTEGER, rating INTEGER"
                + ");");

        // UNIQUE key with REPLACE keeps one row per key. Storing a key again swaps in its new
        // email and mobile values, and gives it a new _id unless one is supplied.
        sqLiteDatabase.execSQL("CREATE TABLE notifications (_id INTEGER PRIMARY KEY,"
                + "key TEXT NOT NULL, email INTEGER, mobile INTEGER, "
                + " UNIQUE (key) ON CONFLICT REPLACE"
                + ");");

        // One image per (zOrder, item_id, variant_hash): writing position 0 again for the same
        // item and variant replaces the previous URL. variant_hash is NOT NULL because NULLs never
        // collide in a UNIQUE set, which would let duplicates through.
        sqLiteDatabase.execSQL("CREATE TABLE item_images (_id INTEGER PRIMARY KEY,"
                + "zOrder INTEGER, item_id INTEGER, url TEXT, variant_hash TEXT NOT NULL, "
                + " UNIQUE (zOrder, item_id, variant_hash) ON CONFLICT REPLACE"
                + ");");

        // Items are stored flat; features, purchase_modes and categories are single TEXT columns.
        sqLiteDatabase.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY,"
                + "title TEXT, price REAL, pretty_price TEXT, discount REAL, price_discount REAL," + " pretty_price_discount TEXT, price_from TEXT, price_to TEXT, favorited INTEGER, favorites INTEGER"
                + ", user_id INTEGER" + ", description TEXT" + ", description_html TEXT"
                + ", conversations INTEGER, conversation_id INTEGER, location TEXT, status TEXT, category_id INTEGER"
                + ", secure_payment INTEGER, lat REAL, lng REAL, is_classified INTEGER"
                + ", current_bid INTEGER, installments_text TEXT, badge TEXT, search_bucket TEXT, source_id TEXT"
                + ", support_chats INTEGER, condition TEXT, min_amount REAL, min_pretty TEXT, free_shipping INTEGER"
                + ", features TEXT, purchase_modes TEXT, categories TEXT"
                + "); ");

        // ON CONFLICT IGNORE, unlike the REPLACE used elsewhere, keeps the first row for a (key,
        // item_id) pair. Reinserting the same item under the same key leaves its original
        // scroll_id and _id untouched and raises no error.
        sqLiteDatabase.execSQL("CREATE TABLE list_results (_id INTEGER PRIMARY KEY,"
                + "key TEXT NOT NULL, item_id INTEGER, scroll_id TEXT, "
                + " UNIQUE (key, item_id) ON CONFLICT IGNORE"
                + ");");

        // REPLACE on (key, result_id) means the newest row for a pair wins, overwriting user_id,
        // source_type and scroll.
        sqLiteDatabase.execSQL("CREATE TABLE user_list_results (_id INTEGER PRIMARY KEY,"
                + "key TEXT NOT NULL, user_id INTEGER, result_id INTEGER, source_type TEXT, scroll TEXT, "
                + " UNIQUE (key, result_id) ON CONFLICT REPLACE"
                + ");");

        sqLiteDatabase.execSQL("CREATE TABLE conversations (_id INTEGER PRIMARY KEY,"
                + "type TEXT, item_id INTEGER, user_id INTEGER, bid_id INTEGER"
                + ", unread_count INTEGER, archived INTEGER" + ", result_id INTEGER" + ");");

        // Replaces on (key, result_id) like user_list_results.
        sqLiteDatabase.execSQL("CREATE TABLE rating_list_results (_id INTEGER PRIMARY KEY,"
                + "key TEXT,rating_id TEXT,result_id INTEGER,"
                + " UNIQUE (key, result_id) ON CONFLICT REPLACE" + ");");

        // wallet, coupon, bank, money and interest all upsert on _id through REPLACE on the
        // primary key.
        sqLiteDatabase.execSQL("CREATE TABLE wallet ("
                + "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + "vendor TEXT, detail TEXT, type TEXT NOT NULL, currency TEXT, amount REAL,pretty TEXT"
                + ");");

        sqLiteDatabase.execSQL("CREATE TABLE coupon ("
                + "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + "wallet_id INTEGER, amount REAL, balance REAL, expiration TEXT, creation TEXT, description TEXT,"
                + "title TEXT,amount_pretty TEXT,balance_pretty TEXT, valid INTEGER "
                + ");");

        sqLiteDatabase.execSQL("CREATE TABLE bank ("
                + "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + "bank_name TEXT, bank_account_number TEXT, type TEXT NOT NULL, status TEXT, address TEXT"
                + ", bank_agency_number TEXT "
                + ", business_description TEXT "
                + ", business_document_number TEXT "
                + ", company_name TEXT "
                + ", location_city TEXT "
                + ", location_state TEXT "
                + ", person_name TEXT "
                + ", person_type TEXT "
                + ", personal_document_number TEXT "
                + ", phone TEXT "
                + ", zip_code TEXT"
                + ");");

        sqLiteDatabase.execSQL("CREATE TABLE money ("
                + "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + "withdrawable_pretty TEXT, withdrawable_amount REAL, escrow_pretty TEXT,"
                + "disputed_pretty TEXT,"
                + "total_pretty TEXT"
                + ");");

        sqLiteDatabase.execSQL("CREATE TABLE interest ("
                + "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + "keyword TEXT, image_id INTEGER, language TEXT"
                + ");");

        // No conflict clause: each insert with a new or null _id adds a row, and a repeated _id
        // aborts.
        sqLiteDatabase.execSQL("CREATE TABLE notification_center_activity ("
                + "_id INTEGER PRIMARY KEY,user_id INTEGER, item_id INTEGER, result_id INTEGER,"
                + " type TEXT, date TEXT, money TEXT, unread INTEGER, days_to_expire TEXT,"
                + " description TEXT, uri TEXT, expiration TEXT, tracking_number TEXT, total TEXT, slip_number TEXT);");

        // PRIMARY KEY already implies uniqueness; with no conflict clause, a repeated _id aborts
        // the insert.
        sqLiteDatabase.execSQL("CREATE TABLE promotions ("
                + "_id INTEGER PRIMARY KEY UNIQUE,name TEXT, type TEXT, description TEXT, link TEXT, image TEXT, "
                + "require_auth INTEGER);");

        sqLiteDatabase.execSQL("CREATE TABLE promotion_users ("
                + "_id INTEGER PRIMARY KEY,"
                + "promotion_id INTEGER, user_id INTEGER,"
                + " image TEXT);");

        // Rows are unique per (object_id, timestamp). A second write for the same pair replaces
        // the first, while the same object at another timestamp adds a row.
        sqLiteDatabase.execSQL("CREATE TABLE audit ("
                + "_id INTEGER PRIMARY KEY UNIQUE,object_id TEXT, source_id TEXT, timestamp INTEGER, medium TEXT, "
                + " UNIQUE (object_id, timestamp) ON CONFLICT REPLACE"
                + ");");

        // One row per (promotion_aux_id, from_screen); col_order is replaced along with it.
        sqLiteDatabase.execSQL("CREATE TABLE promotion_auxiliary ("
                + "_id INTEGER PRIMARY KEY,promotion_aux_id INTEGER, col_order INTEGER, from_screen TEXT, "
                + " UNIQUE (promotion_aux_id, from_screen) ON CONFLICT REPLACE);");

        // bid_id defaults to NULL, and SQLite treats NULLs in a UNIQUE set as distinct. Rows for
        // one item_id with no bid therefore never replace each other; only rows with a matching
        // non-null bid_id do.
        sqLiteDatabase.execSQL("CREATE TABLE next_actions ("
                + "_id INTEGER PRIMARY KEY UNIQUE,item_id INTEGER NOT NULL, bid_id INTEGER DEFAULT NULL"
                + ", button1 TEXT, button2 TEXT, button3 TEXT"
                + ", UNIQUE (bid_id, item_id) ON CONFLICT REPLACE"
                + ");");

        sqLiteDatabase.execSQL("CREATE TABLE deal_list_results (_id INTEGER PRIMARY KEY,"
                + "key TEXT,bid_id INTEGER,conversation_id INTEGER,result_id INTEGER,"
                + " UNIQUE (key, result_id) ON CONFLICT REPLACE" + ");");

        // bid_id and conversation_id are each UNIQUE with REPLACE, so one insert may delete up to
        // two older rows: one sharing its bid_id and another sharing its conversation_id. Any
        // number of rows may hold NULL in either column.
        sqLiteDatabase.execSQL("CREATE TABLE deal ("
                + "_id INTEGER PRIMARY KEY,"
                + "bid_id INTEGER UNIQUE ON CONFLICT REPLACE"
                + ", conversation_id INTEGER UNIQUE ON CONFLICT REPLACE"
                + ", rating_from_id INTEGER, rating_to_id INTEGER"
                + ", escrow TEXT, fee TEXT, role TEXT, latest_processing_payment_date TEXT"
                + ", offer_accepted_date TEXT, receipt_date TEXT"
                + ", yop_cash_amount REAL, iugu_amount TEXT, bank_slip_amount TEXT, all_amount TEXT"
                + ", vendor TEXT, installments_number INTEGER, installments_comision TEXT, installments_price TEXT"
                + ", shipping_provider TEXT, shipping_price TEXT, shipping_plp TEXT, shipping_status TEXT"
                + ", ready_for_shipping INTEGER"
                + ", buyer_address_id INTEGER"
                + ", tracking_number TEXT"
                + ", cc_number TEXT"
                + ", type TEXT, bank_slip_url TEXT, expiration_date TEXT, slip_number TEXT"
                + ");"
                );

        // One row per installment count per item. Storing a 3-installment plan for item 7 again
        // replaces the earlier 3-installment row but keeps plans with other counts.
        sqLiteDatabase.execSQL("CREATE TABLE installments ("
                + "_id INTEGER PRIMARY KEY UNIQUE,item_id INTEGER NOT NULL"
                + ", installments_quantity INTEGER, installments_price REAL, installments_price_pretty TEXT"
                + ", price_total REAL, amount REAL, final_pretty_price TEXT, item_pretty_price TEXT"
                + ", yop_cash_amount REAL, yop_cash_pretty TEXT"
                + ", shipping_price_pretty TEXT, credit_card_shipping_amount REAL, total_to_pay_amount REAL"
                + ", total_due_amount REAL, payment_description TEXT"
                + ",  UNIQUE (item_id, installments_quantity) ON CONFLICT REPLACE"
                + ");");
        // searched_key may be NULL, and such rows never match each other in the UNIQUE set, so the
        // same title without a key can be stored repeatedly.
        sqLiteDatabase.execSQL("CREATE TABLE suggestions ("
                + "_id INTEGER PRIMARY KEY UNIQUE,item_title TEXT NOT NULL, searched_key TEXT,  "
                + " UNIQUE (item_title, searched_key) ON CONFLICT REPLACE"
                + ");");

        // cep and user_id are required, and nothing beyond _id is unique.
        sqLiteDatabase.execSQL("CREATE TABLE shipping_address ("
                + "_id INTEGER PRIMARY KEY UNIQUE,budget_id INTEGER, cep TEXT NOT NULL, city TEXT"
                + ", comments TEXT, neighbourhood TEXT, number TEXT, phone_contact TEXT, state TEXT"
                + ", street TEXT, full_name TEXT, email TEXT, user_id INTEGER NOT NULL "
                + ");");

        // Facets are unique per (key, name); writing the same facet name under the same key
        // replaces it.
        sqLiteDatabase.execSQL(
                "CREATE TABLE facet_results (_id INTEGER PRIMARY KEY UNIQUE,key TEXT NOT NULL, name TEXT NOT NULL, feature_id TEXT, "
                        + " UNIQUE (key, name) ON CONFLICT REPLACE"
                        + ");");

        // No unique set besides _id, so writing slices again adds rows unless the old ones are
        // deleted first.
        sqLiteDatabase.execSQL("CREATE TABLE slice_results (_id INTEGER PRIMARY KEY UNIQUE,"
                + "facet_id INTEGER, size INTEGER, obj TEXT"
                + " );");

        // The unique set is (result_key, name), not key, so two crumbs with the same key but
        // different names coexist.
        sqLiteDatabase.execSQL("CREATE TABLE breadcrumb (_id INTEGER PRIMARY KEY UNIQUE,category_id INTEGER, name TEXT"
                + ", key TEXT, col_order INTEGER, result_key TEXT "
                + ",  UNIQUE (result_key, name) ON CONFLICT REPLACE"
                + ");");

        // variant_hash alone is unique with REPLACE, so a hash stored again under another item_id
        // replaces the old row and ends up under the new item. is_active is 0 when not supplied.
        sqLiteDatabase.execSQL("CREATE TABLE variants (_id INTEGER PRIMARY KEY UNIQUE,item_id INTEGER"
                + ", pretty_price TEXT, price REAL, variant_hash TEXT UNIQUE ON CONFLICT REPLACE"
                + ", is_active INTEGER DEFAULT 0, price_discount REAL, promotional_price TEXT"
                + ", installments_text TEXT"
                + " );");

        // Each feature has at most one value per variant_hash.
        sqLiteDatabase.execSQL("CREATE TABLE variant_definitions (_id INTEGER PRIMARY KEY UNIQUE,"
                + "feature_id INTEGER, variant_hash TEXT NOT NULL, value TEXT NOT NULL"
                + ", UNIQUE (feature_id, variant_hash) ON CONFLICT REPLACE"
                + ");");

        // name is UNIQUE without a conflict clause, so inserting an existing feature name aborts
        // instead of replacing.
        sqLiteDatabase.execSQL("CREATE TABLE features (_id INTEGER PRIMARY KEY UNIQUE,"
                + "name TEXT UNIQUE NOT NULL, label TEXT NOT NULL, type TEXT NOT NULL, metadata TEXT"
                + " );");
    }

    /**
     * Ignores oldVersion and newVersion: every upgrade, whatever the gap, drops all tables and
     * recreates them empty.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // IF EXISTS lets the drop pass for tables an older schema never had.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS sell_categories");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS users");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS chats");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS bids");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ratings");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS notifications");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS item_images");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS items");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS list_results");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS user_list_results");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS conversations");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS rating_list_results");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS wallet");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS coupon");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS bank");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS money");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS interest");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS notification_center_activity");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS promotions");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS promotion_users");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS audit");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS promotion_auxiliary");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS next_actions");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS deal_list_results");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS deal");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS installments");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS suggestions");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS shipping_address");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS facet_results");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS slice_results");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS breadcrumb");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS variants");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS variant_definitions");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS features");

        // Recreating here relies on this drop list matching onCreate. A table created there but
        // not dropped here makes its CREATE TABLE fail because the table already exists.
        onCreate(sqLiteDatabase);
    }

}
