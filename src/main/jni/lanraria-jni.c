/*
 * Native helpers of com.lanraria.watchdog.ForegroundHelper (library "lanraria-jni").
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* Android gives each app a uid of its own, starting here; lower uids belong to the system. */
#define FIRST_APPLICATION_UID 10000

/* True when the CPU lists NEON (32-bit ARM) or ASIMD (64-bit ARM) among its features. */
JNIEXPORT jboolean JNICALL
Java_com_lanraria_watchdog_ForegroundHelper_supportsNeon(JNIEnv *env, jobject thiz)
{
	char line[1024];
	jboolean neon = JNI_FALSE;
	FILE *cpuinfo = fopen("/proc/cpuinfo", "r");
	if (cpuinfo == NULL)
		return JNI_FALSE;
	while (!neon && fgets(line, sizeof line, cpuinfo) != NULL) {
		if (strncmp(line, "Features", 8) == 0 && (strstr(line, " neon") != NULL || strstr(line, " asimd") != NULL))
			neon = JNI_TRUE;
	}
	fclose(cpuinfo);
	return neon;
}

/* Reads the parent pid and the real uid of a process from /proc/<pid>/status. */
static int read_status(const char *pid, long *ppid, long *uid)
{
	char path[64], line[256];
	FILE *status;
	*ppid = -1;
	*uid = -1;
	snprintf(path, sizeof path, "/proc/%s/status", pid);
	status = fopen(path, "r");
	if (status == NULL)
		return 0;
	while (fgets(line, sizeof line, status) != NULL) {
		if (strncmp(line, "PPid:", 5) == 0)
			*ppid = strtol(line + 5, NULL, 10);
		else if (strncmp(line, "Uid:", 4) == 0)
			*uid = strtol(line + 4, NULL, 10);
	}
	fclose(status);
	return *ppid >= 0 && *uid >= 0;
}

/*
 * Kills the processes of this app's uid that lost their parent and were taken over by init
 * (parent pid 1), such as shells or servers left behind by an earlier run.
 */
JNIEXPORT void JNICALL
Java_com_lanraria_watchdog_ForegroundHelper_killParentlessProcesses(JNIEnv *env, jobject thiz)
{
	uid_t self_uid = getuid();
	pid_t self_pid = getpid();
	struct dirent *entry;
	DIR *proc;
	if (self_uid < FIRST_APPLICATION_UID)
		return;
	proc = opendir("/proc");
	if (proc == NULL)
		return;
	while ((entry = readdir(proc)) != NULL) {
		long ppid, uid;
		if (!isdigit((unsigned char) entry->d_name[0]))
			continue;
		if (atol(entry->d_name) == self_pid || !read_status(entry->d_name, &ppid, &uid))
			continue;
		if (ppid == 1 && uid == (long) self_uid)
			kill((pid_t) atol(entry->d_name), SIGKILL);
	}
	closedir(proc);
}
