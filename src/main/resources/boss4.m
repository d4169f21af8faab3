# 头领 4 (boss 4): rcboss alone in its hall; no wall, so the help he calls never stands in one
size 480 320
color 302030
block 0 312 480 8
image 0 /boss.png 0 0
sprite rcboss.an dj 360 250 level=1
script:999{
dialog(你就是这里的头领？今天就是你的末日！,tx.an,zj,李青,down)
}
script:700{
dialog(头领倒下了！,tx.an,zj,李青,down)
endmap(3,0)
loadEndCG()
}
