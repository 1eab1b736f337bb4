/*
 * Stand-in for the native library libstrmsckt, which is not part of this project,
 * written from its Java callers (fr.pelnenia.tools.strmsckt, Sockets, SocketUDP).
 * A handle is a UDP socket bound to its local address and talking to one peer; it is
 * not connected, so a datagram lost before the peer was bound brings no ECONNREFUSED.
 * send() cuts a message into datagrams that carry its id, its size and the place
 * of the piece; a receiving thread puts them back together and queues whole
 * messages for wait() and receive().
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/uio.h>
#include <unistd.h>

#define HANDLES 64
#define HEADER 12
#define PIECE (65507 - HEADER)

struct message
{
        uint32_t id, size, received;
        char *data;
        struct message *next;
};

struct slot
{
        int used, fd, started, running, aborted;
        unsigned generation;
        uint32_t next_id;
        struct sockaddr_in peer;
        pthread_t thread;
        struct message *partial, *head, *tail;
};

/* Slots are never freed, so a thread still waiting on a destroyed handle touches valid memory. */
static struct slot slots[HANDLES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;

/* With the lock held: the open slot of a handle, or NULL. */
static struct slot *slot_of(jint handle)
{
        return handle >= 0 && handle < HANDLES && slots[handle].used ? &slots[handle] : NULL;
}

static void queue(struct slot *s, struct message *m)
{
        if (s->tail)
                s->tail->next = m;
        else
                s->head = m;
        s->tail = m;
        pthread_cond_broadcast(&changed);
}

static void discard(struct message *m)
{
        while (m)
        {
                struct message *next = m->next;
                free(m->data);
                free(m);
                m = next;
        }
}

/* A datagram of another message hands the one being assembled over, short if pieces were lost. */
static void assemble(struct slot *s, const char *datagram, size_t length)
{
        uint32_t header[3];
        memcpy(header, datagram, HEADER);
        uint32_t id = ntohl(header[0]), size = ntohl(header[1]), offset = ntohl(header[2]);
        struct message *m = s->partial;

        if (m && m->id != id)
        {
                queue(s, m);
                m = s->partial = NULL;
        }
        if (!m)
        {
                m = calloc(1, sizeof(*m));
                if (!m || !(m->data = calloc(1, (size_t) size + 1)))
                {
                        free(m);
                        return;
                }
                m->id = id;
                m->size = size;
                s->partial = m;
        }
        length -= HEADER;
        if (offset <= m->size && length <= m->size - offset)
        {
                memcpy(m->data + offset, datagram + HEADER, length);
                m->received += length;
        }
        if (m->received >= m->size)
        {
                queue(s, m);
                s->partial = NULL;
        }
}

static void *receiving(void *arg)
{
        struct slot *s = arg;
        char datagram[65536];

        for (;;)
        {
                struct sockaddr_in from;
                socklen_t size = sizeof(from);
                ssize_t length = recvfrom(s->fd, datagram, sizeof(datagram), 0, (struct sockaddr *) &from, &size);

                pthread_mutex_lock(&lock);
                if (!s->running)
                {
                        pthread_mutex_unlock(&lock);
                        return NULL;
                }
                if (length >= HEADER && from.sin_addr.s_addr == s->peer.sin_addr.s_addr
                                && from.sin_port == s->peer.sin_port)
                        assemble(s, datagram, length);
                pthread_mutex_unlock(&lock);
        }
}

static int address(JNIEnv *env, jstring text, jint port, struct sockaddr_in *out)
{
        const char *chars;
        int ok;

        if (!text || port < 0 || port > 65535 || !(chars = (*env)->GetStringUTFChars(env, text, NULL)))
                return 0;
        memset(out, 0, sizeof(*out));
        out->sin_family = AF_INET;
        out->sin_port = htons(port);
        ok = inet_pton(AF_INET, chars, &out->sin_addr) == 1;
        (*env)->ReleaseStringUTFChars(env, text, chars);
        return ok;
}

static void stop(jint handle)
{
        pthread_t thread;
        int join;

        pthread_mutex_lock(&lock);
        struct slot *s = slot_of(handle);
        join = s && s->running;
        if (join)
        {
                s->running = 0;
                thread = s->thread;
                shutdown(s->fd, SHUT_RD);
        }
        pthread_mutex_unlock(&lock);
        if (join)
                pthread_join(thread, NULL);
}

static void abort_wait(jint handle)
{
        pthread_mutex_lock(&lock);
        struct slot *s = slot_of(handle);
        if (s)
        {
                s->aborted = 1;
                pthread_cond_broadcast(&changed);
        }
        pthread_mutex_unlock(&lock);
}

static void destroy(jint handle)
{
        stop(handle);
        pthread_mutex_lock(&lock);
        struct slot *s = slot_of(handle);
        if (s)
        {
                close(s->fd);
                discard(s->partial);
                discard(s->head);
                s->partial = s->head = s->tail = NULL;
                s->used = s->started = s->aborted = 0;
                s->generation++;
                pthread_cond_broadcast(&changed);
        }
        pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_fr_pelnenia_tools_strmsckt_open(JNIEnv *env, jobject self)
{
        return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_fr_pelnenia_tools_strmsckt_close(JNIEnv *env, jobject self)
{
        for (jint handle = 0; handle < HANDLES; handle++)
        {
                abort_wait(handle);
                destroy(handle);
        }
}

JNIEXPORT jint JNICALL Java_fr_pelnenia_tools_strmsckt_create(JNIEnv *env, jobject self, jstring address_local,
                jint port_local, jstring address_remote, jint port_remote)
{
        struct sockaddr_in local, peer;
        int fd, size = 64 << 20;
        jint handle = 0;

        if (!address(env, address_local, port_local, &local) || !address(env, address_remote, port_remote, &peer)
                        || (fd = socket(AF_INET, SOCK_DGRAM, 0)) < 0)
                return -1;
        /* A large message comes as a burst of datagrams: give them room. */
        if (setsockopt(fd, SOL_SOCKET, SO_RCVBUFFORCE, &size, sizeof(size)) != 0)
                setsockopt(fd, SOL_SOCKET, SO_RCVBUF, &size, sizeof(size));
        if (bind(fd, (struct sockaddr *) &local, sizeof(local)) != 0)
        {
                close(fd);
                return -1;
        }
        pthread_mutex_lock(&lock);
        while (handle < HANDLES && slots[handle].used)
                handle++;
        if (handle < HANDLES)
        {
                slots[handle].used = 1;
                slots[handle].fd = fd;
                slots[handle].peer = peer;
        }
        pthread_mutex_unlock(&lock);
        if (handle == HANDLES)
        {
                close(fd);
                return -1;
        }
        return handle;
}

JNIEXPORT void JNICALL Java_fr_pelnenia_tools_strmsckt_destroy(JNIEnv *env, jobject self, jint handle)
{
        destroy(handle);
}

JNIEXPORT jboolean JNICALL Java_fr_pelnenia_tools_strmsckt_start(JNIEnv *env, jobject self, jint handle)
{
        pthread_mutex_lock(&lock);
        struct slot *s = slot_of(handle);
        int ok = s && !s->started && pthread_create(&s->thread, NULL, receiving, s) == 0;
        if (ok)
                s->started = s->running = 1;
        pthread_mutex_unlock(&lock);
        return ok;
}

JNIEXPORT void JNICALL Java_fr_pelnenia_tools_strmsckt_stop(JNIEnv *env, jobject self, jint handle)
{
        stop(handle);
}

JNIEXPORT void JNICALL Java_fr_pelnenia_tools_strmsckt_abort(JNIEnv *env, jobject self, jint handle)
{
        abort_wait(handle);
}

JNIEXPORT jboolean JNICALL Java_fr_pelnenia_tools_strmsckt_send(JNIEnv *env, jobject self, jint handle,
                jobject buffer, jint bytes, jintArray sent)
{
        char *data = (*env)->GetDirectBufferAddress(env, buffer);
        jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
        struct sockaddr_in peer;
        uint32_t id = 0;
        int fd = -1;
        jint done = 0;

        pthread_mutex_lock(&lock);
        struct slot *s = slot_of(handle);
        if (s)
        {
                fd = s->fd;
                peer = s->peer;
                id = s->next_id++;
        }
        pthread_mutex_unlock(&lock);
        if (fd < 0 || !data || bytes < 0 || bytes > capacity)
                return JNI_FALSE;
        /* One datagram at least, so that an empty message is sent too. */
        do
        {
                jint piece = bytes - done < PIECE ? bytes - done : PIECE;
                uint32_t header[3] = { htonl(id), htonl(bytes), htonl(done) };
                struct iovec parts[2] = { { header, HEADER }, { data + done, piece } };
                struct msghdr message = { .msg_name = &peer, .msg_namelen = sizeof(peer), .msg_iov = parts,
                        .msg_iovlen = 2 };

                if (sendmsg(fd, &message, 0) < 0)
                        break;
                done += piece;
        }
        while (done < bytes);
        (*env)->SetIntArrayRegion(env, sent, 0, 1, &done);
        return done == bytes;
}

JNIEXPORT jboolean JNICALL Java_fr_pelnenia_tools_strmsckt_wait(JNIEnv *env, jobject self, jint handle,
                jbooleanArray aborted)
{
        pthread_mutex_lock(&lock);
        struct slot *s = slot_of(handle);
        unsigned generation = s ? s->generation : 0;
        while (s && s->generation == generation && !s->aborted && !s->head)
                pthread_cond_wait(&changed, &lock);
        jboolean cut = s && (s->generation != generation || s->aborted);
        pthread_mutex_unlock(&lock);
        if (!s)
                return JNI_FALSE;
        (*env)->SetBooleanArrayRegion(env, aborted, 0, 1, &cut);
        return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_fr_pelnenia_tools_strmsckt_receive(JNIEnv *env, jobject self, jint handle,
                jobject buffer, jintArray expected, jintArray received)
{
        char *data = (*env)->GetDirectBufferAddress(env, buffer);
        jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);

        pthread_mutex_lock(&lock);
        struct slot *s = slot_of(handle);
        struct message *m = s && data ? s->head : NULL;
        if (m && !(s->head = m->next))
                s->tail = NULL;
        pthread_mutex_unlock(&lock);
        if (!m)
                return JNI_FALSE;
        jint size = m->size;
        jint got = m->received < capacity ? m->received : capacity;
        memcpy(data, m->data, m->size < capacity ? m->size : capacity);
        (*env)->SetIntArrayRegion(env, expected, 0, 1, &size);
        (*env)->SetIntArrayRegion(env, received, 0, 1, &got);
        free(m->data);
        free(m);
        return JNI_TRUE;
}
