CREATE TABLE IF NOT EXISTS events (code TEXT PRIMARY KEY, name TEXT, type INTEGER, login_required INTEGER DEFAULT 0, share_link TEXT);
CREATE TABLE IF NOT EXISTS albums (code TEXT PRIMARY KEY, event_code TEXT, size TEXT, type INTEGER);
CREATE TABLE IF NOT EXISTS orders (code TEXT PRIMARY KEY, album_code TEXT, priority INTEGER, image_type INTEGER);
CREATE TABLE IF NOT EXISTS jvt_files (code INTEGER PRIMARY KEY, name TEXT, size INTEGER, extension TEXT, downloaded INTEGER DEFAULT 0, mode INTEGER, url TEXT);
CREATE TABLE IF NOT EXISTS jvt_file_connectors (jvt_file_code INTEGER, able_type TEXT, able_code TEXT, tag TEXT, PRIMARY KEY (jvt_file_code, able_type, able_code));
CREATE TABLE IF NOT EXISTS album_musics (album_code TEXT, music_id INTEGER, download_status INTEGER DEFAULT 0, PRIMARY KEY (album_code, music_id));
