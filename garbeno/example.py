# The garbeno posix module from Jython 2.2.1, working in the directory given as the argument.
import sys
from garbeno import posix

posix.chdir(sys.argv[1])
print 'getcwd:', posix.getcwd()
posix.mkdir('sub')
print 'listdir:', posix.listdir('.')
posix.rename('sub', 'sub2')
print 'after rename:', posix.listdir('.')
posix.rmdir('sub2')
fd = posix.open('f.txt', posix.O_WRONLY | posix.O_CREAT)
print 'wrote:', posix.write(fd, 'hello, posix\n'), 'fstat size:', posix.fstat(fd)[6]
posix.close(fd)
print 'stat size:', posix.stat('f.txt')[6]
posix.symlink('f.txt', 'link')
print 'readlink:', posix.readlink('link')
print 'spawnv exit status:', posix.spawnv(posix.P_WAIT, '/bin/sh', ['sh', '-c', 'exit 7'])
pid = posix.fork()
if pid == 0:
    posix._exit(3)
print 'fork child exit status:', posix.WEXITSTATUS(posix.waitpid(pid, 0)[1])
print 'HOME:', posix.environ['HOME']
print 'popen:', posix.popen('echo hi').read(),
print 'error:', posix.error
print 'stat of a missing path:', posix.stat('missing')
