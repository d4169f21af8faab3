# 头领 1 (boss 1): fqboss alone in its hall
size 480 320
color 302030
image 0 /boss.png 0 0
block 0 0 480 196
block 0 312 480 8
sprite fqboss.an dj 360 250 level=1
script:999{
random(0,1,r)
if(r,>,0,998)
dialog(你就是这里的头领？今天就是你的末日！,tx.an,zj,李青,down)
}
script:998{
dialog(头领在此！拿命来！,tx.an,zj,李青,down)
}
script:700{
dialog(头领倒下了！,tx.an,zj,李青,down)
addhp()
loadmap(boss2,40,250,nopj)
}
