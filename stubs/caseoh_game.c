/*
 * Stand-in for the native game core, the library caseoh_game, which this repository lacks.
 * It is not the real game: a plain side-scroller of ten one-screen worlds that drives the Java
 * host through NativeGame's natives, answers in GameCanvas's frame protocol and calls back only
 * through NativeGame's public static methods, on the thread that called it.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

enum { TITLE = 0, PLAYING = 1, PAUSED = 2, COMPLETE = 4, WON = 5, QUIT = -1 };
enum {
  LEFT = 1, RIGHT = 2, JUMP = 4, FIRE = 8, DASH = 64, PAUSE = 128, CONFIRM = 256, BACK = 512,
  UP = 1024, DOWN = 2048, RESTART = 4096
};
enum { WORLDS = 10, MENU_ROWS = 6 };

#define HEIGHT 540.0f
#define GROUND 460.0f
#define PLAYER_W 32.0f
#define PLAYER_H 48.0f
#define START_X 40.0f
#define WALK 240.0f
#define RUN 420.0f
#define JUMP_SPEED 620.0f
#define GRAVITY 1600.0f
#define WHITE ((jint) 0xffffffff)

static const char *MENU[MENU_ROWS] = {
  "Resume", "Music volume", "Effects volume", "Mute", "Voice", "Quit to title"
};

/* Volumes are kept in whole percent, so 0.1 steps never drift. */
static struct {
  int mode, world, menu, music, effects, muted, voice, facingLeft, ticked;
  float width, x, lift, rise;
  jlong lastNanos;
} game;

static unsigned char frameBytes[16384];
static size_t frameSize;
static char snapshot[128];

static void newGame(void) {
  memset(&game, 0, sizeof game);
  game.width = 960.0f;
  game.world = 1;
  game.x = START_X;
  game.music = 45;
  game.effects = 85;
  game.voice = 1;
}

/* "world=W x=X music=M effects=E muted=U voice=V"; anything else starts a new game. */
static void load(const char *text) {
  int world, x, music, effects, muted, voice;
  newGame();
  if (text == NULL || sscanf(text, "world=%d x=%d music=%d effects=%d muted=%d voice=%d",
      &world, &x, &music, &effects, &muted, &voice) != 6
      || world < 1 || world > WORLDS || x < 0 || music < 0 || music > 100
      || effects < 0 || effects > 100) {
    return;
  }
  game.world = world;
  game.x = (float) x;
  game.music = music;
  game.effects = effects;
  game.muted = muted != 0;
  game.voice = voice != 0;
}

/* A finished world saves the next one; a won journey starts again at world 1. */
static const char *save(void) {
  int done = game.mode == COMPLETE || game.mode == WON;
  snprintf(snapshot, sizeof snapshot, "world=%d x=%d music=%d effects=%d muted=%d voice=%d",
      done ? game.world % WORLDS + 1 : game.world, done ? (int) START_X : (int) game.x,
      game.music, game.effects, game.muted, game.voice);
  return snapshot;
}

static void sound(JNIEnv *env, jclass host, const char *name) {
  if ((*env)->ExceptionCheck(env)) return;
  jmethodID method = (*env)->GetStaticMethodID(env, host, "playSound", "(Ljava/lang/String;FF)Z");
  float pan = (game.x + PLAYER_W * 0.5f) / game.width * 2.0f - 1.0f;
  jstring event = (*env)->NewStringUTF(env, name);
  (*env)->CallStaticBooleanMethod(env, host, method, event, 1.0f,
      pan < -1.0f ? -1.0f : pan > 1.0f ? 1.0f : pan);
  (*env)->DeleteLocalRef(env, event);
}

static void music(JNIEnv *env, jclass host, int level, int boss) {
  if ((*env)->ExceptionCheck(env)) return;
  jmethodID method = (*env)->GetStaticMethodID(env, host, "music", "(IZZI)V");
  (*env)->CallStaticVoidMethod(env, host, method, level, boss ? JNI_TRUE : JNI_FALSE, JNI_FALSE, 0);
}

static void audioSettings(JNIEnv *env, jclass host) {
  if ((*env)->ExceptionCheck(env)) return;
  jmethodID method = (*env)->GetStaticMethodID(env, host, "audioSettings", "(FFZZ)V");
  (*env)->CallStaticVoidMethod(env, host, method, game.music / 100.0f, game.effects / 100.0f,
      game.muted ? JNI_TRUE : JNI_FALSE, game.voice ? JNI_TRUE : JNI_FALSE);
}

static void saveRequested(JNIEnv *env, jclass host) {
  if ((*env)->ExceptionCheck(env)) return;
  jmethodID method = (*env)->GetStaticMethodID(env, host, "saveRequested", "(Ljava/lang/String;)V");
  jstring text = (*env)->NewStringUTF(env, save());
  (*env)->CallStaticVoidMethod(env, host, method, text);
  (*env)->DeleteLocalRef(env, text);
}

static void startWorld(JNIEnv *env, jclass host, float x) {
  game.mode = PLAYING;
  game.x = x;
  game.lift = game.rise = 0.0f;
  music(env, host, game.world - 1, game.world == WORLDS);
}

static void toTitle(JNIEnv *env, jclass host) {
  game.mode = TITLE;
  music(env, host, -1, 0);
}

static void play(JNIEnv *env, jclass host, float dt, int held, int pressed) {
  if (pressed & PAUSE) {
    game.mode = PAUSED;
    game.menu = 0;
    return;
  }
  if (pressed & RESTART) {
    game.x = START_X;
    game.lift = game.rise = 0.0f;
  }
  int direction = ((held & RIGHT) != 0) - ((held & LEFT) != 0);
  if (direction != 0) game.facingLeft = direction < 0;
  game.x += direction * ((held & DASH) ? RUN : WALK) * dt;
  if (game.x < 0.0f) game.x = 0.0f;
  if ((pressed & JUMP) && game.lift == 0.0f) {
    game.rise = JUMP_SPEED;
    sound(env, host, "jump");
  }
  if (pressed & FIRE) sound(env, host, "fire");
  game.lift += game.rise * dt;
  game.rise -= GRAVITY * dt;
  if (game.lift <= 0.0f) game.lift = game.rise = 0.0f;
  if (game.x >= game.width - PLAYER_W) {
    game.x = game.width - PLAYER_W;
    game.mode = COMPLETE;
    sound(env, host, "complete");
    saveRequested(env, host);
  }
}

static void changeVolume(int *percent, int step) {
  *percent += step;
  if (*percent < 0) *percent = 0;
  if (*percent > 100) *percent = 100;
}

static void pauseMenu(JNIEnv *env, jclass host, int pressed) {
  int changed = 0;
  if (pressed & (BACK | PAUSE)) {
    game.mode = PLAYING;
    return;
  }
  if (pressed & UP) game.menu = (game.menu + MENU_ROWS - 1) % MENU_ROWS;
  if (pressed & DOWN) game.menu = (game.menu + 1) % MENU_ROWS;
  int step = ((pressed & RIGHT) ? 10 : 0) - ((pressed & LEFT) ? 10 : 0);
  if (step != 0 && (game.menu == 1 || game.menu == 2)) {
    changeVolume(game.menu == 1 ? &game.music : &game.effects, step);
    changed = 1;
  }
  if (pressed & CONFIRM) {
    switch (game.menu) {
      case 0: game.mode = PLAYING; break;
      case 3: game.muted = !game.muted; changed = 1; break;
      case 4: game.voice = !game.voice; changed = 1; break;
      case 5: toTitle(env, host); break;
    }
  }
  if (changed) audioSettings(env, host);
}

static void update(JNIEnv *env, jclass host, float dt, int held, int pressed) {
  switch (game.mode) {
    case TITLE:
      if (pressed & CONFIRM) {
        startWorld(env, host, game.x);
        sound(env, host, "caseoh_start");
      } else if (pressed & BACK) {
        game.mode = QUIT;
      }
      break;
    case PLAYING: play(env, host, dt, held, pressed); break;
    case PAUSED: pauseMenu(env, host, pressed); break;
    case COMPLETE:
      if (pressed & CONFIRM) {
        if (game.world == WORLDS) {
          game.mode = WON;
        } else {
          game.world++;
          startWorld(env, host, START_X);
        }
      }
      break;
    case WON:
      if (pressed & CONFIRM) {
        game.world = 1;
        game.x = START_X;
        toTitle(env, host);
      }
      break;
  }
}

static void putInt(jint value) {
  if (frameSize + 4 > sizeof frameBytes) return;
  memcpy(frameBytes + frameSize, &value, 4);
  frameSize += 4;
}

static void putFloat(float value) {
  jint bits;
  memcpy(&bits, &value, 4);
  putInt(bits);
}

static void putFloats(int count, const float *values) {
  for (int i = 0; i < count; i++) putFloat(values[i]);
}

static void rect(float x, float y, float w, float h, jint color) {
  putInt(1);
  putFloats(4, (float[]) {x, y, w, h});
  putInt(color);
}

static void text(float x, float y, float w, int font, int center, const char *value) {
  jint length = (jint) strlen(value);
  if (frameSize + 36 + length + 8 > sizeof frameBytes) return;
  putInt(4);
  putFloats(4, (float[]) {x, y, w, 28.0f});
  putInt(font);
  putInt(WHITE);
  putInt(center);
  putInt(length);
  memcpy(frameBytes + frameSize, value, length);
  frameSize += length;
  while (frameSize & 3) frameBytes[frameSize++] = 0;
}

static void prompt(float left, const char *headline, const char *hint) {
  text(left, 200.0f, 400.0f, 3, 1, headline);
  text(left, 260.0f, 400.0f, 2, 1, hint);
}

static void drawMenu(void) {
  char line[64];
  float left = game.width * 0.5f - 200.0f;
  rect(left, 110.0f, 400.0f, 320.0f, (jint) 0xc0101020);
  switch (game.mode) {
    case TITLE:
      snprintf(line, sizeof line, "Enter: play world %d", game.world);
      prompt(left, line, "Back: quit");
      break;
    case PAUSED:
      for (int row = 0; row < MENU_ROWS; row++) {
        const char *value = row == 1 || row == 2 ? NULL : row == 3 ? (game.muted ? "on" : "off")
            : row == 4 ? (game.voice ? "on" : "off") : "";
        if (value == NULL) {
          snprintf(line, sizeof line, "%s %s %d%%", row == game.menu ? ">" : " ", MENU[row],
              row == 1 ? game.music : game.effects);
        } else {
          snprintf(line, sizeof line, "%s %s %s", row == game.menu ? ">" : " ", MENU[row], value);
        }
        text(left + 40.0f, 130.0f + row * 48.0f, 340.0f, 3, 0, line);
      }
      break;
    case COMPLETE:
      snprintf(line, sizeof line, "World %d complete", game.world);
      prompt(left, line, "Enter: next");
      break;
    case WON:
      prompt(left, "All worlds won", "Enter: title");
      break;
  }
}

static void draw(void) {
  static const char *MODES[] = {"TITLE", "PLAYING", "PAUSED", "", "COMPLETE", "WON"};
  char line[32];
  int index = game.world - 1;
  frameSize = 0;
  putFloat(game.width);
  putFloat(HEIGHT);
  putInt(10);
  putInt(index);
  putFloats(5, (float[]) {0.0f, 0.0f, game.width, HEIGHT, 1.0f});
  putInt(11);
  putInt(index);
  putFloats(6, (float[]) {0.0f, GROUND, game.width, HEIGHT - GROUND, 0.0f, GROUND});
  putInt(3);
  putFloats(10, (float[]) {game.x, GROUND - PLAYER_H - game.lift, PLAYER_W, PLAYER_H,
      0.0f, 0.0f, PLAYER_W, PLAYER_H, 1.0f, 0.0f});
  putInt(game.facingLeft);
  rect(0.0f, 0.0f, game.width, 40.0f, (jint) 0xc0000000);
  putInt(2);
  putFloats(5, (float[]) {0.0f, 40.0f, game.width, 40.0f, 2.0f});
  putInt(WHITE);
  text(12.0f, 8.0f, 300.0f, 2, 0, game.mode >= 0 && game.mode <= WON ? MODES[game.mode] : "");
  snprintf(line, sizeof line, "World %d", game.world);
  text(game.width - 212.0f, 8.0f, 200.0f, 2, 1, line);
  if (game.mode != PLAYING) drawMenu();
  putInt(0);
}

JNIEXPORT void JNICALL Java_com_pelsavia_caseoh_NativeGame_create(JNIEnv *env, jclass host,
    jstring text) {
  const char *chars = text == NULL ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
  load(chars);
  if (chars != NULL) (*env)->ReleaseStringUTFChars(env, text, chars);
  audioSettings(env, host);
  music(env, host, -1, 0);
}

JNIEXPORT void JNICALL Java_com_pelsavia_caseoh_NativeGame_dispose(JNIEnv *env, jclass host) {
  newGame();
  frameSize = 0;
}

JNIEXPORT jobject JNICALL Java_com_pelsavia_caseoh_NativeGame_frame(JNIEnv *env, jclass host,
    jlong nanos, jint held, jint pressed) {
  /* The step is clamped to 0..0.1 s; the first frame counts as 1/60 s. */
  float dt = game.ticked ? (nanos - game.lastNanos) / 1e9f : 1.0f / 60.0f;
  game.ticked = 1;
  game.lastNanos = nanos;
  update(env, host, dt < 0.0f ? 0.0f : dt > 0.1f ? 0.1f : dt, held, pressed);
  draw();
  return (*env)->NewDirectByteBuffer(env, frameBytes, (jlong) frameSize);
}

JNIEXPORT void JNICALL Java_com_pelsavia_caseoh_NativeGame_resize(JNIEnv *env, jclass host,
    jfloat logicalWidth) {
  if (logicalWidth > 0.0f) game.width = logicalWidth;
}

JNIEXPORT void JNICALL Java_com_pelsavia_caseoh_NativeGame_pause(JNIEnv *env, jclass host) {
  if (game.mode == PLAYING) {
    game.mode = PAUSED;
    game.menu = 0;
  }
}

JNIEXPORT jstring JNICALL Java_com_pelsavia_caseoh_NativeGame_save(JNIEnv *env, jclass host) {
  return (*env)->NewStringUTF(env, save());
}

JNIEXPORT jint JNICALL Java_com_pelsavia_caseoh_NativeGame_mode(JNIEnv *env, jclass host) {
  return game.mode;
}
