/*
 * libwebserver: the native half of jp.beltatra.alice.WebServer.
 * Serves the app's www folder, /data/data/<packageName>/files/www, at http://127.0.0.1:8080/.
 * A file that www lacks is fetched from http://<domain><same path>, stored under www at that
 * path, then answered; what the image server lacks answers 404 and nothing is stored.
 */
#include <jni.h>
#include <microhttpd.h>
#include <curl/curl.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define PORT 8080

struct server {
    char www[4096];
    char domain[1024];
};

/* Makes each folder on the way to path. */
static void make_parents(char *path) {
    for (char *p = strchr(path + 1, '/'); p != NULL; p = strchr(p + 1, '/')) {
        *p = '\0';
        mkdir(path, 0755);
        *p = '/';
    }
}

/* Fetches http://<domain><url> into path; 0 when the image server answered it with 200. */
static int fetch(const struct server *server, const char *url, char *path) {
    char src[8192], tmp[4200];
    long status = 0;
    CURLcode rc;
    CURL *curl;
    FILE *out;
    int fd;

    snprintf(src, sizeof src, "http://%s%s", server->domain, url);
    snprintf(tmp, sizeof tmp, "%s/.fetch.XXXXXX", server->www);
    make_parents(tmp);
    if ((fd = mkstemp(tmp)) < 0) {
        return -1;
    }
    out = fdopen(fd, "wb");
    curl = curl_easy_init();
    curl_easy_setopt(curl, CURLOPT_URL, src);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, out);
    rc = curl_easy_perform(curl);
    curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    curl_easy_cleanup(curl);
    if (fclose(out) == 0 && rc == CURLE_OK && status == 200) {
        make_parents(path);
        if (rename(tmp, path) == 0) {
            return 0;
        }
    }
    unlink(tmp);
    return -1;
}

static enum MHD_Result answer(void *cls, struct MHD_Connection *connection, const char *url,
                              const char *method, const char *version, const char *upload_data,
                              size_t *upload_data_size, void **con_cls) {
    const struct server *server = cls;
    struct MHD_Response *response;
    enum MHD_Result ret;
    char path[8192];
    struct stat st;
    int fd = -1;

    snprintf(path, sizeof path, "%s%s", server->www, url);
    /* no path reaches outside www */
    if (url[0] == '/' && strstr(url, "/..") == NULL) {
        fd = open(path, O_RDONLY);
        if (fd < 0 && fetch(server, url, path) == 0) {
            fd = open(path, O_RDONLY);
        }
    }
    if (fd >= 0 && fstat(fd, &st) == 0 && S_ISREG(st.st_mode)) {
        response = MHD_create_response_from_fd(st.st_size, fd);
        ret = MHD_queue_response(connection, MHD_HTTP_OK, response);
    } else {
        if (fd >= 0) {
            close(fd);
        }
        response = MHD_create_response_from_buffer(0, "", MHD_RESPMEM_PERSISTENT);
        ret = MHD_queue_response(connection, MHD_HTTP_NOT_FOUND, response);
    }
    MHD_destroy_response(response);
    return ret;
}

/* Serves until the process ends; returns at once when the port is taken. */
JNIEXPORT void JNICALL Java_jp_beltatra_alice_WebServer_startWebServer(JNIEnv *env, jobject self,
                                                                      jstring packageName,
                                                                      jstring domain) {
    struct server *server = calloc(1, sizeof *server);
    struct sockaddr_in addr = {0};
    const char *chars;

    chars = (*env)->GetStringUTFChars(env, packageName, NULL);
    snprintf(server->www, sizeof server->www, "/data/data/%s/files/www", chars);
    (*env)->ReleaseStringUTFChars(env, packageName, chars);
    chars = (*env)->GetStringUTFChars(env, domain, NULL);
    snprintf(server->domain, sizeof server->domain, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, domain, chars);

    addr.sin_family = AF_INET;
    addr.sin_port = htons(PORT);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    curl_global_init(CURL_GLOBAL_DEFAULT);
    if (MHD_start_daemon(MHD_USE_INTERNAL_POLLING_THREAD | MHD_USE_THREAD_PER_CONNECTION, PORT,
                         NULL, NULL, answer, server, MHD_OPTION_SOCK_ADDR, &addr,
                         MHD_OPTION_END) == NULL) {
        free(server);
        return;
    }
    for (;;) {
        pause();
    }
}
